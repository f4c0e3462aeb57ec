/*
 * Finishes the agency activity on any key event from its dialog, for any key code and for both
 * down and up actions.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MainAgencyKeyListener implements DialogInterface.OnKeyListener {
   
    final MainAgencyActivity activity;

    MainAgencyKeyListener(MainAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        activity.finish();
        // Returning true consumes the key, so the dialog does no further handling of it.
        return true;
    }

}
