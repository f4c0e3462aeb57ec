/*
 * Loads a card's cursor through ObservingCursorLoader and pushes the first row into the owning
 * fragment's ProfileImagePanel. The panel is created on the first row that arrives and reused
 * after that. The fragment's resetPanelState flag asks for a single reset of the view mode.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelrofen.camcardhd.ObservingCursorLoader;

class CardQueryTask extends ObservingCursorLoader {

    final CardDetailLoaderCallbacks owner;
    
    CardQueryTask(CardDetailLoaderCallbacks owner, Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.owner = owner;
    }

    /**
     * Runs on the loader thread: it sets the panel's card and state and reads the card's images
     * and detail rows; CardDetailLoaderCallbacks shows them on the UI thread.
     */
    @Override
    public void onCursorLoaded(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            // Column 0 of the first row is passed to the panel as its recognize state; no other
            // column is read here.
            final int flag = cursor.getInt(0);
            // The panel is created once and kept on the fragment, so later reloads reuse it.
            if (owner.fragment.imagePanel == null) {
                owner.fragment.imagePanel = new ProfileImagePanel(
                        owner.fragment, owner.fragment.panelContainer, owner.fragment.cardId);
            }
            if (owner.fragment.resetPanelState) {
                owner.fragment.imagePanel.setViewMode(1);
                // The flag is cleared right after use, so the view mode is reset only on the first
                // load after it is set.
                owner.fragment.resetPanelState = false;
            }
            owner.fragment.imagePanel.setRecognizeState(flag);
            owner.fragment.imagePanel.setContactId(owner.fragment.cardId);
            owner.fragment.imagePanel.loadCardImages();
            // A flag of 2 skips refreshing the detail view; any other value, e.g. 0 or 1,
            // refreshes it.
            if (2 != flag) { 
                owner.fragment.imagePanel.refreshDetailView();
            }
        }
        
    }
}
