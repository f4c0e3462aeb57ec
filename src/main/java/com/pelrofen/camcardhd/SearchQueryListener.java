/*
 * Runs the browse search on every change of the query text, passing null through as is. Submit
 * adds nothing, and both methods return true to mark the event handled.
 */
package com.pelrofen.camcardhd;

class SearchQueryListener implements android.widget.SearchView.OnQueryTextListener {
    final MainActivity activity;

    SearchQueryListener(MainActivity activity1) {
        activity = activity1;
    }

    public boolean onQueryTextChange(String keyword) {
        String searchStr = keyword != null ? keyword : null;

        activity.browseState.search(searchStr);

        return true;
    }

    public boolean onQueryTextSubmit(String newText) {
        return true;
    }
}
