/*
 * Contact list listener that keeps the base class's selection handling and then has MainActivity
 * run checkLoggedIn after every selection change.
 */
package com.pelrofen.camcardhd;

import com.pelrofen.camcardhd.cards.EmptyContactListListener;

class MainActivityListener extends EmptyContactListListener {
    final MainActivity activity;

    MainActivityListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onSelectionChanged(long id, boolean selected, int count) {
        super.onSelectionChanged(id, selected, count);
        activity.checkLoggedIn();
    }
}
