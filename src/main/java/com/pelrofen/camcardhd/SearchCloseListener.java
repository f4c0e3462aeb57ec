/*
 * When the search view closes, leaves search mode and hides the keyboard. Returning false lets
 * SearchView also run its default close handling.
 */
package com.pelrofen.camcardhd;

import com.pelrofen.camcardhd.model.CardUtils;

class SearchCloseListener implements android.widget.SearchView.OnCloseListener {
    final MainActivity activity;

    SearchCloseListener(MainActivity activity1) {
        activity = activity1;
    }

    public boolean onClose() {
        activity.setSearchMode(false, null);
        CardUtils.hideSoftInput(activity);
        return false;
    }
}
