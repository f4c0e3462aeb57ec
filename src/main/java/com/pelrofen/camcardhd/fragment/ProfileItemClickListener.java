/*
 * Forwards every item tap in the profile list to ProfileFragment.onGroupItemClick with the same
 * arguments, keeping the click logic in the fragment.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.AdapterView;

class ProfileItemClickListener implements AdapterView.OnItemClickListener {
	final ProfileFragment fragment;

	ProfileItemClickListener(ProfileFragment profileFragment) {
		fragment = profileFragment;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		fragment.onGroupItemClick(parent, view, position, id);
	}

}
