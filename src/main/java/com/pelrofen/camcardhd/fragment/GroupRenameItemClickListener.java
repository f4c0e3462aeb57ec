/*
 * Opens a rename dialog when a group row is tapped. The current name is read from the row's text
 * view and shown preselected in an edit field with a MaxLengthFilter(80). OK and Cancel hand the
 * field, the old name and the row id to the confirm and cancel listeners. The dialog is not
 * cancelled by touches outside it.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.MaxLengthFilter;

class GroupRenameItemClickListener implements AdapterView.OnItemClickListener{

    final GroupManagerDialogFragment fragment;
    
    GroupRenameItemClickListener(GroupManagerDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int postion, long id) {
        final TextView groupNameView = (TextView) view.findViewById(R.id.sort_group_name);
        final CharSequence groupName = groupNameView.getText();
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder((Context) fragment.getActivity());
        builder.setTitle(R.string.category_new_title);
        final View groupEditView = View.inflate(fragment.getActivity(), R.layout.group_edit, null);
        EditText groupNameEdit = (EditText) groupEditView.findViewById(R.id.group_name);
        groupNameEdit.setText(groupName);
        groupNameEdit.selectAll();
        groupNameEdit.setFilters(new InputFilter[] { new MaxLengthFilter(80) });
        // The adapter's row id becomes the group id that the confirm listener passes to
        // updateGroup.
        final long groupId = id;
        builder.setView(groupEditView);
        builder.setPositiveButton(android.R.string.ok, new GroupRenameConfirmListener(this, groupNameEdit, groupName, groupId));
        builder.setNegativeButton(android.R.string.cancel, new GroupRenameCancelListener(this, groupNameEdit));
        AlertDialog renameDialog = builder.create();
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.show();
    }
}
