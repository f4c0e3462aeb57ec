/*
 * Handles a tap on an email group header by flipping the checked state of the whole group and then
 * redrawing the list.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.pelrofen.camcardhd.model.ItemGroup;

class EmailGroupClickListener implements ExpandableListView.OnGroupClickListener {

    /** The fragment. */
    final EmailGroupSendFragment fragment;

    /**
     * Instantiates a new email group click listener.
     * 
     * @param fragment
     *            the fragment
     */
    EmailGroupClickListener(EmailGroupSendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        EmailGroupAdapter adapter = (EmailGroupAdapter) fragment.listView
                .getExpandableListAdapter();
        ItemGroup grp = (ItemGroup) adapter.getGroup(groupPosition);
        if (grp != null) {
            // Every item takes the opposite of the group's current flag; a checked group becomes
            // fully unchecked. Returning true consumes the tap, so the header does not expand or
            // collapse.
            grp.setAllChecked(!grp.isChecked());
            fragment.listView.invalidateViews();
        }
        return true;
    }
}
