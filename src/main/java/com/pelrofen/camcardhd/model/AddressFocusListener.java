/*
 * Focus listener that, when a field gains focus and the owning AddressEntry has a listener,
 * reports the entry, its rectangle at the given index (null if none were set) and the focused
 * view.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;

class AddressFocusListener implements View.OnFocusChangeListener {
    final AddressEntry owner;
    final int position;

    AddressFocusListener(AddressEntry owner, int position) {
        this.owner = owner;
        this.position = position;
    }
    @Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (owner.listener != null && hasFocus) {
            owner.listener.onEntryFocused(owner, owner.boxRects == null ? null : owner.boxRects[position], v);
        }
    }
}
