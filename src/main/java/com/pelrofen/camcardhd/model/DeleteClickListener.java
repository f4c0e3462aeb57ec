/*
 * Click handler for an entry's delete button: it calls markDeleted and passes that result to the
 * listener as removeFromActivity.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final ContactEntry entry;

    DeleteClickListener(ContactEntry entity) {
        this.entry = entity;
    }

    @Override
    public void onClick(View v) {
        boolean removeFromActivity = entry.markDeleted();
        if (entry.listener != null) {
            entry.listener.onEntryRemoved(entry, removeFromActivity);
        }
    }
}
