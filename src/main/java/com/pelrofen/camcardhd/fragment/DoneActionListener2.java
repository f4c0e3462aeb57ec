/*
 * Makes the keyboard's Done action act like a tap on the dialog's positive button, so the positive
 * button's own click handling runs.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class DoneActionListener2 implements TextView.OnEditorActionListener {
    
    final AlertDialog dialog;
    
    DoneActionListener2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Returning true consumes Done; any other action returns false and keeps its default
            // handling.
            return true;
        }
        return false;
    }
}
