/*
 * Collects the account groups marked as selected in a ChooseAccountsDialogFragment, saves or
 * clears each group's stored choice, and hands the selection to the fragment's accountSource.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;

class AccountConfirmListener implements DialogInterface.OnClickListener
{
    final ChooseAccountsDialogFragment fragment;

    AccountConfirmListener(ChooseAccountsDialogFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ArrayList<AccountGroups> selectedGroups = new ArrayList<AccountGroups>();
        AccountGroups selectedGroup;
        // Every group is visited, so stored state mirrors the checkboxes: selected groups are
        // saved and collected, and unselected ones have their saved choice cleared.
        for (int i = 0; i < fragment.accountGroups.size(); i++)
        {
            selectedGroup = (AccountGroups) fragment.accountGroups.get(i);
            if (selectedGroup.isSelected()) {
                selectedGroups.add(selectedGroup);
                selectedGroup.saveSelectedGroups(fragment.getActivity());
            } else {
                selectedGroup.clearSavedGroups(fragment.getActivity());
            }
        }
        
        // With nothing selected, true goes to setDialogShowing and accountSource is not called;
        // otherwise false goes to setDialogShowing and accountSource, if set, gets the list plus
        // isBeforeSave.
        if (selectedGroups.isEmpty())
        {
            CardUtils.setDialogShowing(dialog, true);
        } else {
            CardUtils.setDialogShowing(dialog, false);
            if (fragment.accountSource != null)
            {
                fragment.accountSource.updateItems(selectedGroups, fragment.isBeforeSave);
            }
        }
    }
}
