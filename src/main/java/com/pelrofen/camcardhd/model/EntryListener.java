/*
 * Callbacks through which a ContactEntry reports being added, removed, focused or edited.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;

public interface EntryListener {
    public void onEntryAdded(ContactEntry entry);

    /**
     * removeFromActivity is markDeleted's result: true for entries with no stored row to delete.
     */
    public void onEntryRemoved(ContactEntry entry, boolean removeFromActivity);

    public void onEntryFocused(ContactEntry entry, int[] bounds, View v);

    public void onEntryChanged(ContactEntry entry);
}
