/*
 * Builds a cursor loader for the card list from the owner controller's search keyword, group id
 * and sort settings, and swaps each finished cursor into the owner's list adapter. After each
 * swap, two dirty flags decide whether select-all and card-id listeners are notified again, and
 * then letter-index and data-reset notifications follow. The owner's fields are read when the
 * loader is created, so they must be set before the loader is started or restarted.
 */
package com.pelrofen.camcardhd.cards;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.HashMap;

class CardListLoaderCallbacks implements LoaderManager.LoaderCallbacks
{
    final ContactListController owner;
    private CursorLoader cursorLoader;
    /**
     * Index 0 marks a pending select-all change and index 1 a pending card-id change; both start
     * false.
     */
    boolean[] dirtyFlags;
    
    CardListLoaderCallbacks(final ContactListController owner)
    {
        this.owner = owner;
        dirtyFlags = new boolean [2];
    }

    @Override
    public Loader onCreateLoader( int id, Bundle args )
    {
        String searchKey = owner.getSearchKeyword();
        long groupId = owner.getGroupId();
        Uri cardUri = CardDataHelper.getSearchUri(owner.context, searchKey, groupId);
        CardUtils.logInfo("MainDataCollection", "onCreateCardLoader:" + cardUri + ","
                + groupId + "," + searchKey);
        String selectString = CardDataHelper.buildSearchSelection(searchKey);
        String orderString = CardDataHelper.buildOrderBy(owner.sortField, owner.sortOrder);
        cursorLoader = new ContactCursorLoader(this, owner.context, cardUri, null, selectString, null, orderString);

        // When the queried data changes several times in a row, reloads happen at most once every
        // 500 ms.
        cursorLoader.setUpdateThrottle(500);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data )
    {
        applyCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset( Loader loader)
    {
        // Clears the adapter so it no longer holds a cursor the loader is releasing.
        owner.listAdapter.swapCursor(null);
    }

    public void applyCursor( Loader cloader, Cursor cursor) {
        owner.listAdapter.swapCursor(cursor);
        // Flags are applied after the swap so that the notified listeners see the new cursor.
        applyDirtyFlags();
        owner.notifyLetterIndexChanged(
                (HashMap)owner.getLetterIndex());
        owner.notifyDataReset();
    }
    
    final void applyDirtyFlags()
    {
        if (dirtyFlags[0])
        {
            owner.notifySelectAllChanged();
        }
        if (dirtyFlags[1])
        {
            owner.notifyCardIdChanged(owner.cardId);
        }
    }

}
