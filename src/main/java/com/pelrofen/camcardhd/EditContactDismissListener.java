/*
 * Starts the edit-contact activity's save task when its dialog button is clicked, ignoring the
 * dialog and button passed in.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class EditContactDismissListener implements DialogInterface.OnClickListener {

    EditContactDismissListener(final EditContactActivity activity) {
        this.activity = activity;
    }

    final EditContactActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startSaveTask();
    }

}
