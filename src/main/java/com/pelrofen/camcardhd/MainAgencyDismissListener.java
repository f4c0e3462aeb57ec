/*
 * Finishes the agency activity whenever its dialog is dismissed, whether by a button, by cancel or
 * from code.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class MainAgencyDismissListener implements DialogInterface.OnDismissListener {
   
    final MainAgencyActivity activity;

    MainAgencyDismissListener(MainAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }

}
