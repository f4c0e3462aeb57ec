/*
 * Cursor loader for the contact list. Each loaded cursor has the owner's controller compute the
 * letter index, and the returned flags are stored in owner.dirtyFlags. On cancel, those flags are
 * applied before the base class handles the canceled cursor.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelrofen.camcardhd.ObservingCursorLoader;

class ContactCursorLoader extends ObservingCursorLoader {

    private final CardListLoaderCallbacks owner;

    ContactCursorLoader(CardListLoaderCallbacks owner, Context ctx, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(ctx, uri, projection, selection, selectionArgs, sortOrder);
        this.owner = owner;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        owner.dirtyFlags = owner.owner.computeLetterIndex(cursor);
    }

    @Override
    public void onCanceled(Cursor cursor) {
        owner.applyDirtyFlags();
        super.onCanceled(cursor);
    }

}
