package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Consumes every group click by returning true, so tapping a header neither expands nor collapses
 * it.
 */
class EmailGroupNoOpClickListener implements ExpandableListView.OnGroupClickListener {

    /** The fragment. */
    final EmailGroupSendFragment fragment;

    /**
     * Instantiates a new email group no op click listener.
     * 
     * @param fragment
     *            the fragment
     */
    EmailGroupNoOpClickListener(EmailGroupSendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        return true;
    }
}
