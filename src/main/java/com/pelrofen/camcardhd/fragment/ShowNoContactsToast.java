/*
 * Shows the long no_contacts_selected toast in the import fragment's context, the same message
 * ImportConfirmListener shows for an empty selection.
 */
package com.pelrofen.camcardhd.fragment;

import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class ShowNoContactsToast implements Runnable {
    final ImportLocalContactsFragment fragment;
    ShowNoContactsToast(ImportLocalContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.context, R.string.no_contacts_selected, Toast.LENGTH_LONG).show();
    }
}
