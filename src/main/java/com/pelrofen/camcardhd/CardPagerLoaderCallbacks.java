/*
 * Creates the cursor loader behind the card image pager and applies each result to the shared
 * activity fields. In own-card mode it queries one group, creating the menu handler on first use.
 * Otherwise it runs a search query that uses the activity's search text, group, sort and order
 * settings. onLoadFinished hands the cursor to updateCards. That method toggles the empty-state
 * tip, builds the pager adapter or swaps in the new cursor, and keeps the page indicator in step
 * with the adapter.
 */
package com.pelrofen.camcardhd;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcardhd.cards.CardDetailPagerAdapter;
import com.pelrofen.camcardhd.cards.MyCardPagerAdapter;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;

/** Class handling the loading process for the card image view pager. */
class CardPagerLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Activity whose fields this class reads and writes directly: isMyCard, menuHandler,
     * cardPager, pageListener, indicator, curPosition and loadingDialog. CardCursorLoader also
     * reaches its menu handler through this field.
     */
    final CardsViewPagerActivity activity;

    CardPagerLoaderCallbacks(CardsViewPagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        // The menu handler is built only once. initMyGroupId runs right after creation, so
        // getMyGroupId below already has a value.
        if (activity.isMyCard) {
            if (activity.menuHandler == null) {
                activity.menuHandler = new MyCardLoaderHelper(this);
                activity.menuHandler.initMyGroupId((Context) activity);
            }

            Uri cardUri = ContentUris.withAppendedId(CardsContract.groupUri, activity.menuHandler.getMyGroupId());
            // Own-card mode always sorts with buildOrderBy(0, 1) and ignores the activity's
            // sortType and orderType.
            loader = new CardCursorLoader(this, activity, cardUri, null, null, null, CardDataHelper
                    .buildOrderBy(0, 1));

        } else {
            Uri cardUri = CardDataHelper.getSearchUri(activity, activity.searchText, activity.groupId);
            // Search mode filters rows by the search text and sorts by the user's chosen sort and
            // order types.
            loader = new CursorLoader(activity, cardUri, null, CardDataHelper.buildSearchSelection(activity.searchText), null,
                    CardDataHelper.buildOrderBy(activity.sortType, activity.orderType));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        updateCards(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
    }

    public void updateCards(Loader<Cursor> loader, Cursor cursor) {
        CardUtils.logInfo("CardsViewPagerActivity", "card pager onLoadFinished," + activity.cardPager + "," + cursor);
        View layoutNoCard = activity.findViewById(R.id.mycard_tip_create);
        // A null cursor counts the same as an empty one, so either takes the no-card branch.
        boolean hasCard = cursor != null && cursor.getCount() >= 1;

        if (hasCard) {
            if (activity.isMyCard) {
                CardUtils.showTipIfNeeded(activity, "setting_tips_mycard");
                activity.indicator.setVisibility(View.VISIBLE);
            }

            // The tip view exists only after its stub has been inflated in the empty branch. When
            // a later load brings cards back, the tip is hidden and the pager is shown again.
            if (layoutNoCard != null) {
                layoutNoCard.setVisibility(View.GONE);
                activity.cardPager.setVisibility(View.VISIBLE);
            }

            if (activity.cardPager != null) {
                // The dialog is nulled after dismissal, so later loads skip it.
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                    activity.loadingDialog = null;
                }

                // Only the first load creates an adapter. Later loads reuse it with the new
                // cursor, so the pager's current page is kept.
                if (activity.pageListener == null) {
                    if (activity.isMyCard) {
                        activity.pageListener = new MyCardPagerAdapter(activity, cursor, activity);
                        ((MyCardPagerAdapter) activity.pageListener).setSelectedId(activity.menuHandler.getMyCardId());
                        // Own-card mode opens on the page of the user's own card, as reported by
                        // the menu handler.
                        activity.curPosition = activity.menuHandler.getMyCardIndex();

                    } else {
                        activity.pageListener = new CardDetailPagerAdapter(activity, cursor, activity);
                    }
                    // The listener and adapter are attached before setCurrentItem, so the jump to
                    // curPosition goes through the new adapter.
                    activity.cardPager.setOnPageChangeListener(activity.pageChangeListener);
                    activity.cardPager.setAdapter(activity.pageListener);
                    activity.cardPager.setCurrentItem(activity.curPosition);
                    activity.indicator.setPageCount(activity.pageListener.getCount());
                    activity.indicator.setCurrentPage(activity.curPosition);

                } else {
                    // The selected card id is refreshed on every reload, because the own card may
                    // have changed between loads.
                    if (activity.pageListener instanceof MyCardPagerAdapter) {
                        ((MyCardPagerAdapter) activity.pageListener).setSelectedId(activity.menuHandler.getMyCardId());
                    }
                    activity.pageListener.setCursor(cursor);
                    activity.pageListener.notifyDataSetChanged();
                    // The page count is reset because the new cursor may hold a different number
                    // of rows.
                    activity.indicator.setPageCount(activity.pageListener.getCount());
                }

                long rID = CardUtils.getPendingId();
                CardUtils.logInfo("CardsViewPagerActivity", "resetTmpID:" + rID);
                // A positive pending id jumps to the last page. For example, 5 pages select item
                // 4.
                if (rID > 0) {
                    activity.cardPager.setCurrentItem(activity.pageListener.getCount() - 1);
                }

                if (activity.firstLoad) {
                    activity.firstLoad = false;

                }
            }

        } else {
            // No cards: the dialog is dismissed here as well. Own-card mode then shows the create
            // tip, inflating its stub the first time. Search mode closes the activity.
            if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                activity.loadingDialog.dismiss();
                activity.loadingDialog = null;
            }
            if (activity.isMyCard) {
                activity.cardPager.setVisibility(View.GONE);
                if (layoutNoCard == null) {
                    ViewStub viewStub = (ViewStub) activity.findViewById(R.id.tip_mycard_create_stub);
                    layoutNoCard = viewStub.inflate();
                }
                layoutNoCard.setVisibility(View.VISIBLE);
                activity.indicator.setVisibility(View.GONE);
            } else {
                activity.finish();
            }
        }
    }

}
