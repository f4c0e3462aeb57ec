/*
 * Extends the base item-check handling so that each checked item also refreshes the fragment's
 * group header after the superclass has run.
 */
package com.pelrofen.camcardhd.fragment;

import com.pelrofen.camcardhd.cards.EmptyItemCheckListener;

class ProfileSyncListener extends EmptyItemCheckListener {
	final ProfileFragment fragment;

	ProfileSyncListener(ProfileFragment f) {
		fragment = f;
	}

	@Override
	public void onItemChecked(long id, int position) {
		super.onItemChecked(id, position);
		fragment.refreshGroupHeader();
		if (12 == fragment.groupManager
				.getDisplayMode()) {
		}
	}

}
