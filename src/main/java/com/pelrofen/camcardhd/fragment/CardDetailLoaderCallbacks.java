/*
 * Loads the recognize_state column for the card whose id is in the owning CardDetailFragment, then
 * refreshes that fragment's image panel and sends message 200 to its handler. onCreateLoader
 * builds the row URI by appending fragment.cardId to CardsContract.CONTENT_URI, so cardId must be
 * set before the loader starts. onLoadFinished casts the result to a Cursor and hands it to
 * onCursorLoaded.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelrofen.camcard.provider.CardsContract;

class CardDetailLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    final CardDetailFragment fragment;
    CardDetailLoaderCallbacks(CardDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        onCursorLoaded(loader, (Cursor) obj);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, fragment.cardId);
        return new CardQueryTask(this,
                fragment.getActivity(),
                uri,
                new String[] {
                    "recognize_state"
                },
                null,
                null,
                null
        );
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void onCursorLoaded(Loader loader, Cursor cursor) {
        // Returns without touching the panel or the handler when there is no row or the panel is
        // null, so message 200 is sent only after the buttons and toolbar have been refreshed.
        if (cursor == null || !cursor.moveToFirst() || fragment.imagePanel == null)
            return;
        fragment.imagePanel.refreshButtons();
        // State 2 (failed) shows the fail toolbar only; every other state also shows the detail
        // rows.
        if (fragment.imagePanel.getRecognizeState() == 2) {
            fragment.imagePanel.updateToolBar();
        } else {
            fragment.imagePanel.updateToolBar();
            fragment.imagePanel.showDetailContent();
        }
        fragment.handler.sendEmptyMessage(200);
    }
}
