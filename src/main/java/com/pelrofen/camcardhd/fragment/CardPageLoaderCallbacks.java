/*
 * Drives the loader behind a CardPageFragment. onCreateLoader builds an IndexedCursorLoader from
 * the fragment's search keyword, group and sort mode. That loader fills the fragment's
 * letterPositions before delivery. When loading finishes, applyCursor turns that map into the
 * letter strip and hands the cursor to the page adapter.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelrofen.camcardhd.model.CardDataHelper;

import java.util.Set;

class CardPageLoaderCallbacks implements LoaderManager.LoaderCallbacks
{
    final CardPageFragment fragment;

    CardPageLoaderCallbacks(CardPageFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public void onLoadFinished(Loader loader, Object result)
    {
        Cursor cursor = (Cursor)result;
        applyCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    public void applyCursor(Loader<?> loader, Cursor data)
    {
        // The strip is shown only for a sortMode other than 0 and a non-empty section map; keys
        // are joined in map order, e.g. A, B, D give "ABD".
        if (fragment.sortMode != 0
            && fragment.letterPositions != null && !fragment.letterPositions.isEmpty())
        {
            Set<String> letters = fragment.letterPositions.keySet();
            StringBuilder builder = new StringBuilder();
            for (String letter : letters)
            {
                builder.append(letter);
            }
            fragment.lettersView.setVisibility(View.VISIBLE);
            fragment.lettersView.setLetters(builder);
        } else
        {
            fragment.lettersView.setVisibility(View.GONE);
        }
        fragment.pageAdapter.setCursor(data);
        fragment.pageAdapter.notifyDataSetChanged();
        // Any exception from dismissing dialog 105, such as it never having been shown, is
        // swallowed so the cursor update stands.
        try {
            fragment.getActivity().dismissDialog(105);
        } catch (Exception ex) {}
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        String sourceName = fragment.cardListModel.getSearchKeyword();
        Uri uri = CardDataHelper.getSearchUri(fragment.getActivity(), sourceName, fragment.groupId);
        // The second buildOrderBy argument is 0 when sortMode is 0 and 1 for any other mode.
        Loader loader = new IndexedCursorLoader(this, fragment.getActivity(), uri, null, CardDataHelper.buildSearchSelection(sourceName),
            null, CardDataHelper.buildOrderBy(fragment.sortMode, 
                fragment.sortMode == 0 ? 0 : 1));
        return loader;
    }
}
