/*
 * Dialog button handler that starts a new SamsungDbImportTask for MainActivity on each click,
 * whatever button index it receives.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class StartSyncDialogListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    StartSyncDialogListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        new SamsungDbImportTask(activity).execute(new Void[0]);
    }
}
