/*
 * Dialog button handler that passes the clicked dialog and false to CardUtils.setDialogShowing.
 * The button index is ignored.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardUtils;

class DismissDialogListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissDialogListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        CardUtils.setDialogShowing(dialoginterface, false);
    }
}
