/*
 * Loads the group list in the background. On the same background thread it passes the fresh cursor
 * to the controller's updateGroups and stores the result as the callbacks' selectedGroup. When a
 * load is canceled, the previous selection is restored before the base class handles the canceled
 * cursor.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

class GroupCursorLoader extends CursorLoader{

    final GroupLoaderCallbacks callbacks;

    GroupCursorLoader(GroupLoaderCallbacks cb, Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        callbacks = cb;
    }

    @Override
    protected Cursor onLoadInBackground() {
        return loadCursor();
    }

    protected Cursor loadCursor(){
        Cursor cursor = super.onLoadInBackground();
        callbacks.selectedGroup = callbacks.owner.updateGroups(cursor);
        return cursor;
    }

    @Override
    public void onCanceled(Cursor cursor) {
        callbacks.restoreSelection();
        super.onCanceled(cursor);
    }
}
