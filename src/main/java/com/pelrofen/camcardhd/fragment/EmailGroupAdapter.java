/*
 * Supplies ItemGroup rows and their ContactEmail children to an expandable list for choosing email
 * recipients. Group rows show the group title, blue when the group has items and is checked. Child
 * rows show the address, its label and a send checkbox. A null group list is treated as empty by
 * the count and lookup methods. Ids come from the model objects, and hasStableIds reports them as
 * unstable.
 */
package com.pelrofen.camcardhd.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.ContactEmail;
import com.pelrofen.camcardhd.model.ItemGroup;

import java.util.ArrayList;

class EmailGroupAdapter extends BaseExpandableListAdapter {

    /** The fragment. */
    final EmailGroupSendFragment fragment;

    /** The groups. */
    ArrayList groups;

    /** The checked only. */
    boolean checkedOnly;

    /**
     * Instantiates a new email group adapter.
     * 
     * @param fragment
     *            the fragment
     * @param groups
     *            the groups
     */
    public EmailGroupAdapter(EmailGroupSendFragment fragment, ArrayList groups) {
        this.fragment = fragment;
        this.groups = groups;
        // The flag starts false for every new adapter.
        checkedOnly = false;
    }

    @Override
    public int getGroupCount() {
        // A null list gives zero groups, so the list view asks for no rows and shows nothing.
        return (groups != null) ? groups.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return (groups != null) ? ((ItemGroup) groups.get(groupPosition))
                .getItemCount() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (groups != null) ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return (groups != null) ? ((ItemGroup) groups.get(groupPosition))
                .getItem(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids come straight from the ItemGroup and its ContactEmail; with a null
        // list both fall back to 0.
        return (groups != null) ? ((ItemGroup) groups.get(groupPosition))
                .getGroupId() : 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (groups != null) ? ((ItemGroup) groups.get(groupPosition))
                .getItem(childPosition).getId() : 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(),
                    R.layout.group_name_item, null);
        }
        TextView groupName = (TextView) convertView.findViewById(R.id.groupName);
        String gt = ((ItemGroup) groups.get(groupPosition)).getTitle();
        // TextUtils.isEmpty is true for both null and "", so an untitled group shows the
        // no_name_label string resource instead.
        if (!TextUtils.isEmpty(gt)) {
            groupName.setText(gt);
        } else {
            groupName.setText(R.string.no_name_label);
        }
        ItemGroup grp = (ItemGroup) getGroup(groupPosition);
        // Blue needs two things at once: at least one item and a checked group. A checked group
        // with a null or empty item list is still drawn black.
        if (grp != null) {
            if (grp.getItems() != null && !grp.getItems().isEmpty()) {
                if (grp.isChecked()) {
                    groupName.setTextColor(Color.BLUE);
                } else {
                    groupName.setTextColor(Color.BLACK);
                }
            } else {
                groupName.setTextColor(Color.BLACK);
            }
        } else {
            groupName.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // Unlike the lookup methods, this reads the list directly. When the group has no email at
        // the given position, no view is inflated and null is returned.
        ItemGroup grp = (ItemGroup) groups.get(groupPosition);
        ContactEmail email = grp.getItem(childPosition);
        if (email != null) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.group_send_item, null);
            }
        } else {
            return null;
        }
        // All three views are set on every call, because a recycled row may still show another
        // email's text and check state.
        CheckBox cb = (CheckBox) convertView.findViewById(R.id.sendCheckBox);
        TextView em = (TextView) convertView.findViewById(R.id.groupItemEmail);
        TextView lt = (TextView) convertView.findViewById(R.id.groupItemLabel);
        em.setText(email.getEmail());
        cb.setChecked(email.isChecked());
        lt.setText(email.getLabel());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
