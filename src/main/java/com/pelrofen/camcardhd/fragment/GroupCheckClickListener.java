/*
 * Handles taps on a group-level checkbox in the account list: the group's selected flag follows
 * the box, and unchecking clears every entry in the group. The group index is read from the view's
 * tag, so each group checkbox must carry its Integer position as tag.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.CheckBox;

import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;

import java.util.List;

class GroupCheckClickListener implements View.OnClickListener
{
    final ChooseAccountsDialogFragment fragment;

    GroupCheckClickListener(ChooseAccountsDialogFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public void onClick(View view)
    {
     // 点击整个大组的checkbox时，处理选中的组相关的子组的情况
        int groupPos = (Integer) view.getTag();

        CheckBox checkBox = (CheckBox) view;
        final AccountListAdapter adapter =
            (AccountListAdapter) fragment.accountList.getExpandableListAdapter();
        // In accountMode 1 the last group cannot be unchecked: the box is forced back on and
        // nothing else changes.
        if (fragment.accountMode == 1 && adapter != null && adapter.getGroupCount() - 1 == groupPos)
        {
            checkBox.setChecked(true);
            return;
        }

        final AccountGroups tempGroup = (AccountGroups) adapter
                .getGroup(groupPos);
        if (tempGroup != null)
        {
            if (checkBox.isChecked())
            {
                // When checking a group with no selected group whose only entry has id -1, that
                // entry is checked too.
                if (!tempGroup.hasSelectedGroup() && tempGroup.getGroups().size() == 1 && ((AccountEntry) tempGroup.getGroups().get(0)).getId() == -1L)
                {
                    ((AccountEntry) tempGroup.getGroups().get(0)).setChecked(true);
                }
                tempGroup.setSelected(true);
            } else
            {
                tempGroup.setSelected(false);
                // 如果是取消选择，则把子组的选项也全部取消
                List<AccountEntry> tempEntryList = tempGroup.getGroups();
                if (tempEntryList != null)
                {
                    for (AccountEntry tempEntry : tempEntryList)
                    {
                        tempEntry.setChecked(false);
                    }
                }
            }
            // Rows are redrawn 100 ms later through InvalidateViewsRunnable rather than at once.
            fragment.accountList.postDelayed(new InvalidateViewsRunnable(this), 100);
        }
    }
}
