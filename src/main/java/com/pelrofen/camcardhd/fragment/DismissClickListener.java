/*
 * Click handler that only dismisses the AlertDialog it was given.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    
    DismissClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
