/*
 * Cursor loader for the card pager in own-card mode. Whenever the base loader reports a loaded
 * cursor, it has the activity's menu handler check the user's own card against that cursor,
 * passing the stored card id.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class CardCursorLoader extends ObservingCursorLoader {

    private final CardPagerLoaderCallbacks owner;

    CardCursorLoader(CardPagerLoaderCallbacks owner, Context ctx, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(ctx, uri, projection, selection, selectionArgs, sortOrder);
        this.owner = owner;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        owner.activity.menuHandler.checkMyCardState(cursor, owner.activity, owner.activity.menuHandler.getMyCardId());
    }

}
