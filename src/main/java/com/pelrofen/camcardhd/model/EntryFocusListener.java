/*
 * Focus handler that reports gained focus to the entry's listener, reading entry.bounds at that
 * moment so later setBounds calls are honoured.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;

class EntryFocusListener implements View.OnFocusChangeListener {
    final ContactEntry entry;

    EntryFocusListener(ContactEntry entitiy) {
        this.entry = entitiy;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (entry.listener != null && hasFocus) {
            entry.listener.onEntryFocused(entry, entry.bounds, v);
        }
    }
}
