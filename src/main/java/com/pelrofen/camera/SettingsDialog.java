/*
 * Builds and shows an alert-styled yes/no dialog in one call.
 */
package com.pelrofen.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelrofen.camcardhd.R;

public class SettingsDialog {

    /** A yes/no question; the listener hears the yes. */
    public static void showConfirmDialog(Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        // The "no" button has no listener, so choosing it only closes the dialog.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes, listener)
                .setNegativeButton(R.string.alert_dialog_no, null)
                .show();
    }
}
