/*
 * Dialog button handler that calls CardUtils.setDialogShowing with false, then finishes the
 * activity unless keepOpen or silent is set.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardUtils;

final class ExitDialogListener implements DialogInterface.OnClickListener {
    final boolean keepOpen;
    final boolean silent;
    final Activity activity;
    
    ExitDialogListener(boolean keepOpen, boolean silent, Activity activity) {
        this.keepOpen = keepOpen;
        this.silent = silent;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CardUtils.setDialogShowing(dialog, false);
        // The activity finishes only when both flags are false; if either is true it stays open.
        if (!keepOpen && !silent) {
            activity.finish();
        }
    }
}
