/*
 * Relays a card-id change to the detail fragment: after the base listener handles it, the
 * fragment's cardChanged flag is set and that card is reloaded.
 */
package com.pelrofen.camcardhd.fragment;

import com.pelrofen.camcardhd.cards.EmptyContactListListener;

class CardDetailFragmentCallback extends EmptyContactListListener {

    final CardDetailFragment fragment;

    CardDetailFragmentCallback(CardDetailFragment frag) {
        this.fragment = frag;
    }

    @Override
    public void onCardIdChanged(long newId) {
        super.onCardIdChanged(newId);
        fragment.cardChanged = true;
        fragment.loadCard(newId);
    }
}
