/*
 * Checks and applies a group rename when the rename dialog's OK is pressed. The typed text is
 * trimmed, and then one of four outcomes follows. An unchanged name hides the keyboard and passes
 * false to setDialogShowing. An empty name, or one already stored in the groups provider, shows a
 * toast and passes true instead. Any other name is written through CardDataHelper.updateGroup, and
 * the dialog then takes the same closing steps as an unchanged name.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;

class GroupRenameConfirmListener implements DialogInterface.OnClickListener{
    
    final GroupRenameItemClickListener parent;
    final EditText nameInput;
    final CharSequence originalName;
    final long groupId;
    
    GroupRenameConfirmListener(GroupRenameItemClickListener parent, EditText nameInput, CharSequence originalName, long groupId) {
        this.parent = parent;
        this.nameInput = nameInput;
        this.originalName = originalName;
        this.groupId = groupId;
    }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String newGroupName;
            String groupNameStr = nameInput.getText().toString();
            if (groupNameStr == null) {
                newGroupName = null;
            }
            else {
                newGroupName = groupNameStr.trim();
            }
            // The comparison happens after trimming, so spaces around the old name still count as
            // unchanged: " Work " matches "Work".
            if (originalName != null && originalName.equals(newGroupName)) {
                // name unchanged
                CardUtils.hideSoftInput(parent.fragment.getActivity(), nameInput);
                CardUtils.setDialogShowing(dialog, false);
            }
            else if (TextUtils.isEmpty(newGroupName)) {
                Toast.makeText(parent.fragment.getActivity(), R.string.category_is_null, Toast.LENGTH_SHORT).show();
                CardUtils.setDialogShowing(dialog, true);
            }
            else {
                // Any existing row whose group_name matches exactly counts as a duplicate; the
                // cursor is closed straight after the check.
                Cursor cursor = this.parent.fragment.context.getContentResolver().query(GroupsContract.CONTENT_URI, 
                        new String[] {"_id"}, "group_name=?", new String[] {newGroupName}, null);
                boolean duplicated = false;
                if (cursor != null) {
                    duplicated = cursor.moveToFirst();
                    cursor.close();
                }
                if (duplicated) {
                    Toast.makeText(parent.fragment.getActivity(), R.string.add_group_failure, Toast.LENGTH_SHORT).show();
                    CardUtils.setDialogShowing(dialog, true);
                }
                else {
                    // A failed update only adds a toast; the keyboard is still hidden and the
                    // dialog still gets false, as on success.
                    if (!CardDataHelper.updateGroup(groupId, newGroupName, null, parent.fragment.getActivity())) {
                        Toast.makeText(parent.fragment.getActivity(), R.string.add_group_failure, Toast.LENGTH_SHORT).show();
                    }
                    CardUtils.hideSoftInput(parent.fragment.getActivity(), nameInput);
                    CardUtils.setDialogShowing(dialog, false);
                }
                
            }
        }
    }
