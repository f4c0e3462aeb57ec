/*
 * Cancel button for the contact import dialog; it passes false to CardUtils.setDialogShowing, the
 * same value the confirm button passes once an import has started.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardUtils;

class ImportCancelListener implements DialogInterface.OnClickListener {

    final ImportLocalContactsFragment fragment;

    ImportCancelListener(ImportLocalContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CardUtils.setDialogShowing(dialog, false);
    }
}
