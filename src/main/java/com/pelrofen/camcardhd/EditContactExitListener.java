/*
 * Leaves the contact editor from a dialog button, deleting the activity's temporary files before
 * finishing it so cleanup runs first.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class EditContactExitListener implements DialogInterface.OnClickListener {

    EditContactExitListener(final EditContactActivity activity) {
        this.activity = activity;
    }

    final EditContactActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteTempFiles();
        activity.finish();
    }

}
