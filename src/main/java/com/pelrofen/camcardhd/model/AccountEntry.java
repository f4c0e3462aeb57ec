package com.pelrofen.camcardhd.model;

import java.io.Serializable;

/**
 * One group of an AccountGroups account: its id (-1 for the "ungrouped" or "all contacts"
 * placeholder), name and card count, with the flag that marks it chosen. Checked and selected
 * are two names for that one flag.
 */
public class AccountEntry implements Serializable {
    public long id;
    public String name;
    private int count;
    private boolean checked;

    public AccountEntry(long id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public long getId() {
        return this.id;
    }

    public long getGroupId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return this.checked;
    }

    public void setSelected(boolean selected) {
        this.checked = selected;
    }
}
