/*
 * Binds a list of AccountGroups, each holding AccountEntry children, to an expandable list whose
 * group rows show an account's icon, display name, label and status checkbox, and whose child rows
 * show an entry's name, count and check state. The list is indexed by position throughout, and
 * each group's checked state is derived from its children while the row is drawn. Drawing a group
 * row also writes that state back into the group's selected flag. The status checkbox of every
 * group row shares one click listener, which finds its group through the checkbox tag.
 */
package com.pelrofen.camcardhd.fragment;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;

public class AccountListAdapter extends BaseExpandableListAdapter {

    /** The fragment. */
    final ChooseAccountsDialogFragment fragment;

    /** The accounts. */
    ArrayList accounts;

    /** The check listener. */
    View.OnClickListener checkListener;

    /**
     * Instantiates a new account list adapter.
     * 
     * @param frag
     *            the frag
     * @param accounts
     *            the accounts
     * @param checkListener
     *            the check listener
     */
    public AccountListAdapter(ChooseAccountsDialogFragment frag,
            ArrayList accounts, View.OnClickListener checkListener) {
        this.fragment = frag;
        // The list is held by reference, so later changes by the caller show on the next redraw;
        // its elements must be AccountGroups whose getGroups() items are AccountEntry, or the
        // casts below throw ClassCastException.
        this.accounts = accounts;
        this.checkListener = checkListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        AccountGroups aGroup = (AccountGroups) accounts.get(groupPosition);
        return aGroup.getGroups().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        AccountGroups aGroup = (AccountGroups) accounts.get(groupPosition);
        // A child's id is its entry's getId(); an id of -1 has a special meaning in getGroupView.
        return ((AccountEntry) aGroup.getGroups().get(childPosition)).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are recycled, so a layout is inflated only when no view is passed in, and every
        // field, checkbox included, is set on each call so no state is left over from another row.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(),
                    R.layout.expand_group_entry, null);
        }
        AccountEntry entry = (AccountEntry) getChild(groupPosition,
                childPosition);
        TextView groupName = (TextView) convertView
                .findViewById(R.id.label_group_name);
        groupName.setText(entry.getName());
        TextView groupCount = (TextView) convertView
                .findViewById(R.id.label_group_count);
        // The count is wrapped in brackets, so a count of 5 shows as "(5)".
        groupCount.setText("(" + entry.getCount() + ")");
        CheckBox cb = (CheckBox) convertView.findViewById(android.R.id.checkbox);
        cb.setChecked(entry.isChecked());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((AccountGroups) accounts.get(groupPosition)).getGroups().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return accounts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return accounts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(),
                    R.layout.expand_account_entry, null);
        }
        CheckBox expand = (CheckBox) convertView.findViewById(R.id.expandIcon);
        // The expand icon is inverted: it is checked while the group is collapsed and unchecked
        // once it is expanded.
        expand.setChecked(!isExpanded);
        AccountGroups aGroup = (AccountGroups) accounts.get(groupPosition);
        ImageView iconView = (ImageView) convertView
                .findViewById(R.id.accountIcon);
        iconView.setImageDrawable(aGroup.getIcon());
        TextView firstLineView = (TextView) convertView
                .findViewById(R.id.firstAccountLine);
        firstLineView.setText(aGroup.getDisplayName());
        // The group counts as checked if any one child entry is checked; the loop stops at the
        // first checked entry it finds.
        boolean groupChecked = false;
        for (Object e : aGroup.getGroups()) {
            if (((AccountEntry) e).isChecked()) {
                groupChecked = true;
                break;
            }
        }
        // With no checked child, the stored selected flag decides, but a group whose only entry
        // has id -1 is first forced to unselected; for example, children [id -1, unchecked] give
        // setSelected(false), black text and an unchecked box. With any checked child, the flag is
        // set true, so drawing the row changes the model that later redraws read.
        if (!groupChecked) {
            // a single entry with id -1 leaves the account unselected
            if (aGroup.getGroups().size() == 1
                    && ((AccountEntry) aGroup.getGroups().get(0)).getId() == -1) {
                aGroup.setSelected(false);
            }
            groupChecked = aGroup.isSelected();
        } else {
            aGroup.setSelected(true);
        }
        if (groupChecked) {
            firstLineView.setTextColor(Color.BLUE);
        } else {
            firstLineView.setTextColor(Color.BLACK);
        }
        TextView secondLineView = (TextView) convertView
                .findViewById(R.id.secondAccountLine);
        secondLineView.setText(aGroup.getLabel());
        CheckBox enabled = (CheckBox) convertView.findViewById(R.id.icon_status);
        // The listener and tag are reset on each bind because a recycled view may carry another
        // group's position; the listener reads the Integer tag to learn which group was tapped.
        enabled.setOnClickListener(this.checkListener);
        enabled.setTag(Integer.valueOf(groupPosition));
        if (groupChecked) {
            enabled.setChecked(true);
        } else {
            enabled.setChecked(false);
        }
        // Logs the account name, account type and computed checked state each time a group row is
        // drawn.
        CardUtils.logInfo("ChooseAccountsDialogFragment", "name " + aGroup.getAccountName()
                + "\t" + aGroup.getAccountType() + "\t" + groupChecked);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
