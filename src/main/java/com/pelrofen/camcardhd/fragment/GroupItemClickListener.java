/*
 * Routes taps in the group list: tapping the group that is already selected opens the group
 * manager dialog, tapping the last row opens the add-group dialog, and any other row becomes the
 * current group and its cards are reloaded.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.pelrofen.log.ActionLogger;

class GroupItemClickListener implements AdapterView.OnItemClickListener {
	final ProfileFragment fragment;

	GroupItemClickListener(ProfileFragment f) {
		fragment = f;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (id == fragment.groupManager.getGroupId()) {
			ActionLogger.logAction(2023);
			FragmentTransaction ft = fragment.getFragmentManager()
					.beginTransaction();
			GroupManagerDialogFragment managerDialog = new GroupManagerDialogFragment();
			managerDialog.show(ft, "Sort Dialog");
		} else if (position == (fragment.categoryList.getAdapter().getCount() - 1)) {
			// last item: add group
			ProfileFragment.showAddGroupDialog(fragment.getActivity());
		} else {
			fragment.scrollToTop(true);
			fragment.groupManager.setGroupId(id);
			// The selected card is cleared and listeners are told; then the card list of the new
			// group is loaded.
			fragment.groupManager.setCardId(-1L);
			fragment.groupManager.notifyDataReset();
			// The shown name is set from the tapped position before reloadGroupLoader starts the
			// new group's query.
			fragment.setCategoryName(position);
			fragment.groupManager.reloadGroupLoader();
		}
	}

}
