/*
 * Drives the group list loader, which queries groups whose sync_gid is not 'MyCards', ordered by
 * group_index, and swaps finished cursors into the controller's simpleAdapter. The selectedGroup
 * value set by the loader is re-applied whenever a cursor arrives or a load is canceled.
 */
package com.pelrofen.camcardhd.cards;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.pelrofen.camcard.provider.GroupsContract;

class GroupLoaderCallbacks implements LoaderManager.LoaderCallbacks{

    final ContactListController owner;
    int selectedGroup;

    GroupLoaderCallbacks(ContactListController owner){
        this.owner = owner;
        selectedGroup = -1;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        owner.simpleAdapter.swapCursor(null);
    }

    public void swapCursor(Loader loader, Cursor cursor){
        restoreSelection();
        owner.simpleAdapter.swapCursor(cursor);
    }

    public void restoreSelection(){
        // A value of -1 means there is nothing to restore. A value of 0 also reloads the group
        // loader before the item is marked checked.
        if(selectedGroup != -1){
            if(selectedGroup == 0){
                owner.reloadGroupLoader();
            }
            owner.notifyItemChecked(owner.groupId, selectedGroup);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new GroupCursorLoader(this, owner.context,
                GroupsContract.CONTENT_URI, new String[]{"_id",
                "group_name"}, "sync_gid<>'MyCards'", null,
                "group_index ASC");
        // Limits reloads to at most one per 500 ms while the data keeps changing.
        cursorLoader.setUpdateThrottle(500);

        return cursorLoader;
    }
}
