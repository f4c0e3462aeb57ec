/*
 * Dialog button handler that closes MainActivity by calling finish, whatever button index it
 * receives.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class FinishActivityListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    FinishActivityListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        activity.finish();
    }
}
