/*
 * Forwards long presses to ProfileFragment.startDrag and returns its result, so the press is
 * consumed only when startDrag says so.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.AdapterView;

class ProfileItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final ProfileFragment fragment;

	ProfileItemLongClickListener(ProfileFragment f){
		fragment = f;
	}
	@Override
	public boolean onItemLongClick(AdapterView parent,
			View view, int pos, long id) {
		return fragment.startDrag(parent, view, pos, id);
	}

}
