/*
 * Dialog button handler that deletes the database file camcardpad.db through
 * Context.deleteDatabase, whatever button index it receives.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class DeleteDatabaseListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    DeleteDatabaseListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        activity.deleteDatabase("camcardpad.db");
    }
}
