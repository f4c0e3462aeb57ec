/*
 * Loader callbacks for the my-card screen. onCreateLoader queries the my-card group through
 * MyCardCursorLoader, which maintains previousCount and cardCount. updateView then adjusts the
 * menu, list, pager, drawer and create tip from those two counts. firstLoad starts true, is set
 * again when the count grows from one to two, and is cleared at the end of every update.
 */
package com.pelrofen.camcardhd;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;

class MyCardLoaderCallbacks 
    implements LoaderManager.LoaderCallbacks {

    final HDMyCardActivity activity;
    int previousCount;
    boolean firstLoad;
    
    MyCardLoaderCallbacks(HDMyCardActivity hdmycardactivity) {
        activity = hdmycardactivity;
        firstLoad = true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateView(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {}
    
    public void updateView(Loader loader, Cursor data)
    {
        // The options menu is rebuilt only when the count crosses zero, e.g. 0 to 3 or 2 to 0, but
        // not 2 to 3.
        if(previousCount == 0 && activity.cardCount > 0 || 
        		previousCount > 0 && activity.cardCount == 0)
            activity.invalidateOptionsMenu();

        if (activity.cardCount > 0) {
        	// The list adapter receives the cursor only when there are two or more cards; with
        	// exactly one, only the pager is refreshed.
        	if (activity.cardCount > 1)
        		activity.cardListAdapter.swapCursor(data);
        	activity.cardPager.refreshButtons();
            activity.cardPager.updateToolBar();
            int recognizeState = activity.cardPager.getRecognizeState();
            // Detail content is shown unless the pager's recognize state is 2.
            if (recognizeState != 2) {
            	activity.cardPager.showDetailContent();
            }
        }

        // Going from one card to two counts as a first load again, so updateDrawerVisibility
        // receives true.
        if (previousCount == 1 && activity.cardCount == 2) {
            firstLoad = true;
        }
        activity.updateDrawerVisibility(firstLoad);
        activity.updateContentVisibility();

        if (activity.cardCount > 0) {
        	CardUtils.showTipIfNeeded(activity, "setting_tips_mycard");
        	View createTip = activity.findViewById(R.id.mycard_tip_create);
            if (null != createTip) {
            	createTip.setVisibility(View.GONE);
            }        	
        }
        // With no cards, the create tip is inflated from its ViewStub the first time. Inflation
        // removes the stub, so later passes find mycard_tip_create directly.
        if (activity.cardCount <= 0) {
            View createTip;
            ViewStub stub = (ViewStub) activity.findViewById(R.id.tip_mycard_create_stub);
            if (null != stub) {
            	createTip = stub.inflate();
            } else {
            	createTip = activity.findViewById(R.id.mycard_tip_create);
            }
            if (null != createTip) {
            	createTip.setVisibility(View.VISIBLE);
            }
        }

        firstLoad = false;
    }
    
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The URI is groupUri with the my-group id appended; for example, id 7 gives groupUri/7.
        Uri uri = ContentUris.withAppendedId(CardsContract.groupUri, activity.cardSelector.getMyGroupId());
        return new MyCardCursorLoader(this, activity, uri, null, null, null, CardDataHelper.buildOrderBy(0, 1));
    }
}
