/*
 * Resets the activity's settings when the dialog's yes button is pressed.
 */
package com.pelrofen.camera;

import android.content.DialogInterface;

/** "Restore the default settings?" answered yes. */
class SettingsQuestion implements DialogInterface.OnClickListener {
    final CaptureActivity activity;

    SettingsQuestion(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button leaves the settings unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.resetSettings();
        }
    }
}
