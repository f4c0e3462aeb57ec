/*
 * Toggles one email's checked flag when its child row is tapped, keeps the owning group's flag in
 * step, and redraws the list. The group is read through the adapter currently set on the
 * fragment's list view.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.pelrofen.camcardhd.model.ContactEmail;
import com.pelrofen.camcardhd.model.ItemGroup;

class EmailChildClickListener implements ExpandableListView.OnChildClickListener {

    /** The fragment. */
    final EmailGroupSendFragment fragment;

    /**
     * Instantiates a new email child click listener.
     * 
     * @param fragment
     *            the fragment
     */
    EmailChildClickListener(EmailGroupSendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        EmailGroupAdapter adapter = (EmailGroupAdapter) fragment.listView
                .getExpandableListAdapter();
        ItemGroup grp = (ItemGroup) adapter.getGroup(groupPosition);
        if (grp != null) {
            ContactEmail ce = grp.getItem(childPosition);
            if (ce != null) {
                // Unchecking an email always clears the group flag, while checking one sets the
                // group flag only if isAllItemsChecked reports every item checked. Returning true
                // marks the click as handled.
                ce.setChecked(!ce.isChecked());
                if (!ce.isChecked()) {
                    grp.setChecked(false);
                } else if (grp.isAllItemsChecked()) {
                    grp.setChecked(true);
                }
                fragment.listView.invalidateViews();
            }
        }
        return true;
    }

}
