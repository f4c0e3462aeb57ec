/*
 * Confirm button for importing local contacts. With nothing selected it shows a toast and passes
 * true to setDialogShowing. Otherwise it starts an ImportTask for the current selection and passes
 * false.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

class ImportConfirmListener implements DialogInterface.OnClickListener {

    final ImportLocalContactsFragment fragment;

    ImportConfirmListener(ImportLocalContactsFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        // A null list, as before any row has been tapped, counts as an empty selection.
        if (fragment.selectedIds == null || fragment.selectedIds.size() < 1) {
            Toast.makeText(fragment.context, R.string.no_contacts_selected, Toast.LENGTH_LONG).show();
            CardUtils.setDialogShowing(dialog, true);
        } else {
            new ImportTask(fragment).execute();
            CardUtils.setDialogShowing(dialog, false);
        }
    }
}
