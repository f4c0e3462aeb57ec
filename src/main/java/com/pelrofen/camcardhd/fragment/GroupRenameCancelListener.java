/*
 * Cancel handler for the rename dialog. It hides the soft keyboard for the name field and passes
 * false to setDialogShowing, the same call the confirm listener makes on its closing paths.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

import com.pelrofen.camcardhd.model.CardUtils;

class GroupRenameCancelListener implements DialogInterface.OnClickListener{
    
    final GroupRenameItemClickListener parent;
    final EditText nameInput;
    
    GroupRenameCancelListener(GroupRenameItemClickListener parent,EditText nameInput) {
        this.parent = parent;
        this.nameInput = nameInput;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CardUtils.hideSoftInput(parent.fragment.getActivity(), nameInput);
        CardUtils.setDialogShowing(dialog, false);
    }
}
