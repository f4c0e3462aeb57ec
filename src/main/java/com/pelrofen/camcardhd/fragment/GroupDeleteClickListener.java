/*
 * Asks for confirmation before deleting a group. The clicked view's tag is taken as a position in
 * the fragment's cursor, which gives the group id (column 0) and name (column 1). The OK button
 * passes the id and position on to a GroupDeleteConfirmListener, and Cancel does nothing.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

class GroupDeleteClickListener implements View.OnClickListener{

    final GroupManagerDialogFragment fragment;
    
    GroupDeleteClickListener(GroupManagerDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {
        int pos = (Integer)v.getTag();
        // If the cursor is null or the position no longer exists, the dialog still opens, with id
        // -1 and a null name in the message.
        long groupId = -1;
        String groupName = null;
        if (fragment.cursor != null) {
            if (fragment.cursor.moveToPosition(pos)) {
                groupId = fragment.cursor.getLong(0);
                groupName = fragment.cursor.getString(1);
            }
        }
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder((Context) fragment.getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(fragment.getString(R.string.delete_group_confirm, groupName));
        builder.setPositiveButton(android.R.string.ok, new GroupDeleteConfirmListener(this, groupId, pos));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();    
    }
}
