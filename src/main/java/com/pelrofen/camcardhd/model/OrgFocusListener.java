/*
 * When one organisation box gains focus, the entry's listener is told and given the region at this
 * box's index, or null if no regions are set or that slot is empty.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;

class OrgFocusListener implements View.OnFocusChangeListener {
	final OrgEntry owner;
	final int index;

	OrgFocusListener(OrgEntry owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (owner.listener != null && hasFocus) {
			owner.listener.onEntryFocused(owner, owner.regionBoxes == null ? null
					: owner.regionBoxes[index], view);
		}
	}
}
