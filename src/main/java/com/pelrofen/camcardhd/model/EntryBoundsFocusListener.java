/*
 * Focus handler that reports gained focus to the entry's listener together with a bounds array
 * fixed at construction. Losing focus and entries with no listener are ignored.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;

class EntryBoundsFocusListener implements View.OnFocusChangeListener {
    final ContactEntry entry;

    final int[] bounds;

    EntryBoundsFocusListener(ContactEntry entitiy, int[] bounds) {
        this.entry = entitiy;
        this.bounds = bounds;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (entry.listener != null && hasFocus) {
            entry.listener.onEntryFocused(entry, bounds, v);
        }
    }
}
