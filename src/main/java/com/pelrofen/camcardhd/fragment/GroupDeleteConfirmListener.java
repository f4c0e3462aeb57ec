/*
 * On confirmation, deletes the group by id through the data helper, then passes the removed
 * position, -1 and true to the fragment's moveGroups. Both the id and the position were captured
 * when the dialog opened.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardDataHelper;

class GroupDeleteConfirmListener implements DialogInterface.OnClickListener{
    
    final GroupDeleteClickListener parent;
    final long groupId;
    final int position;
    
    GroupDeleteConfirmListener(GroupDeleteClickListener parent, long groupId, int position) {
        this.parent = parent;
        this.groupId = groupId;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CardDataHelper.deleteGroup(groupId, parent.fragment.getActivity());
        parent.fragment.moveGroups(position, -1, true);            
    }
}
