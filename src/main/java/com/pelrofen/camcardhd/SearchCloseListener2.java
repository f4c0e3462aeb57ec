/*
 * Leaves search mode when the search view closes: hides the keyboard, calls setSearchMode(false),
 * and returns false so the SearchView still runs its default close handling.
 */
package com.pelrofen.camcardhd;

import android.widget.SearchView;

import com.pelrofen.camcardhd.model.CardUtils;

class SearchCloseListener2 implements SearchView.OnCloseListener{

	final SearchActionModeCallback actionCallback;
	
	SearchCloseListener2(SearchActionModeCallback callback) {
		actionCallback = callback;
	}

	@Override
	public boolean onClose() {
		CardUtils.hideSoftInput(
				actionCallback.activity);
		CardUtils.logDebug("MainActivity", "searchview onclose,"+actionCallback.searchMode);
		actionCallback.setSearchMode(false, null);
		return false;
	}

}
