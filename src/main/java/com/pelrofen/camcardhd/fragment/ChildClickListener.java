/*
 * Toggles an account entry's checkbox when its row is tapped and copies that state into the
 * AccountEntry. In accountMode 1 the last group acts as an exclusive choice between the entry with
 * id -1 and the others. If nothing is left checked there, that entry is checked as a fallback.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;

import java.util.Iterator;
import java.util.List;

class ChildClickListener implements ExpandableListView.OnChildClickListener
{
    final ChooseAccountsDialogFragment fragment;

    ChildClickListener(ChooseAccountsDialogFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View childView,
            int groupPos, int childPos, long id)
    {
        CheckBox chooseChild = (CheckBox) childView
                .findViewById(android.R.id.checkbox);
        chooseChild.toggle();
        AccountEntry clickedEntry = (AccountEntry) fragment.accountAdapter
                .getChild(groupPos, childPos);
        clickedEntry.setChecked(chooseChild.isChecked());
        int groupCount = fragment.accountGroups.size();
        // groupCount becomes the index of the last group, e.g. 3 groups give 2; with no groups it
        // stays 0.
        groupCount = groupCount > 0 ? (groupCount - 1) : groupCount;
        if (fragment.accountMode == 1 && groupPos == groupCount)
        {
            AccountGroups tmpGroups = (AccountGroups) fragment.accountGroups.get(groupCount);
            // If the tapped row id is -1, checking it unchecks every entry whose id is not -1.
            // Otherwise checking unchecks the first entry with id -1. Unchecking a row changes no
            // other entry.
            if (id == -1L)
            {
                if (chooseChild.isChecked())
                {
                    for (AccountEntry tmpClild : (List<AccountEntry>) tmpGroups.getGroups())
                    {
                        if (tmpClild.getId() != -1L)
                            tmpClild.setChecked(false);
                    }
                }
            } else
            {
                if (chooseChild.isChecked())
                {
                    for (AccountEntry tmpClild : (List<AccountEntry>) tmpGroups.getGroups())
                    {
                        if (tmpClild.getId() == -1L)
                        {
                            tmpClild.setChecked(false);
                            break;
                        }
                    }
                }
            }
            
            // if nothing is checked, check the default entry
            AccountEntry tmpChild = null;
            AccountEntry defaultChild = null;
            boolean noSelected = true;
            // The scan stops at the first checked entry, so defaultChild matters only when no
            // entry is checked and the whole list is read.
            Iterator<AccountEntry> childIterator = tmpGroups.getGroups().iterator();
            while (childIterator.hasNext())
            {
                tmpChild = childIterator.next();
                if (tmpChild.getId() == -1L)
                {
                    defaultChild = tmpChild;
                }
                if (tmpChild.isChecked())
                {
                    noSelected = false;
                    break;
                }
            }
            if (noSelected && defaultChild != null)
            {
                defaultChild.setChecked(true);
            }
        }
        // Redraws all rows so entries changed through the model, not just the tapped one, show
        // their new state; returning true marks the click handled.
        parent.invalidateViews();
        return true;
    }
}
