/*
 * Forwards each contact list selection change to PickCardFragment.pickCard with the same id,
 * checked value and state, after the base listener has handled it.
 */
package com.pelrofen.camcardhd.fragment;

import com.pelrofen.camcardhd.cards.EmptyContactListListener;

class PickCardCallback extends EmptyContactListListener {

    final PickCardFragment fragment;

    PickCardCallback(PickCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelectionChanged(long id, boolean value, int state) {
        super.onSelectionChanged(id, value, state);
        fragment.pickCard(id, value, state);
    }
}
