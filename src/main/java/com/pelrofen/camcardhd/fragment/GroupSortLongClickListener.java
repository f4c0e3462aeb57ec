/*
 * Long-pressing any group row except the last, which is the add-group row, opens the group manager
 * dialog.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.pelrofen.log.ActionLogger;

class GroupSortLongClickListener implements AdapterView.OnItemLongClickListener {
	final ProfileFragment fragment;

	GroupSortLongClickListener(ProfileFragment f) {
		fragment = f;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		// the last item is "add group"
		if (position != (fragment.categoryList.getAdapter().getCount() - 1))
			{
			ActionLogger.logAction(2022);
			FragmentTransaction ft = fragment.getFragmentManager()
					.beginTransaction();
			GroupManagerDialogFragment managerDialog = new GroupManagerDialogFragment();
			managerDialog.show(ft, "Sort Dialog");
		}
		// Returning true for every row, the last included, consumes the long press so no item
		// click follows it.
		return true;
	}

}
