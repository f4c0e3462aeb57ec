/*
 * Toggles the tapped contact's id in the fragment's selectedIds, mirrors the change in the row's
 * check mark, then refreshes the count text and the select-all icon.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.pelrofen.camcardhd.R;

import java.util.ArrayList;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
	
	final ImportLocalContactsFragment fragment;

	ContactItemClickListener(ImportLocalContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The list is created here on first use, so the first tap works even when nothing was
		// selected before.
		if (fragment.selectedIds == null)
			fragment.selectedIds = new ArrayList<Long>();

		CheckedTextView item = ((CheckedTextView) view.findViewById(R.id.nameTextView));
		if (fragment.selectedIds.contains(id)) {
			// Casting to Long selects remove(Object), which removes the id by value; a plain long
			// would select remove(int) and treat the id as an index.
			fragment.selectedIds.remove((Long) id);
			item.setChecked(false);
		} else {
			fragment.selectedIds.add(id);
			item.setChecked(true);
		}

		fragment.updateCountText(true);

		boolean isAllSelected = fragment.isAllSelected();
		fragment.checkAllView
				.setImageResource(isAllSelected ? R.drawable.all_pick_cancel
						: R.drawable.all_pick);
	}
}
