package com.pelrofen.camcardhd.model;

/**
 * One e-mail row (contacts_data, mimetype 5) of a card in the e-mail group list. checked is the
 * current choice, oldChecked the stored is_primary value, changed marks a toggle by group.
 */
public class ContactEmail {
    private long contactId;
    private long dataId;
    private int mimetype;
    private String email;
    private String label;
    private boolean checked;
    private boolean oldChecked;
    private boolean changed;

    public ContactEmail(long contactId, long dataId, int mimetype, String email, String label,
            boolean checked, boolean oldChecked, boolean changed) {
        this.contactId = contactId;
        this.dataId = dataId;
        this.mimetype = mimetype;
        this.email = email;
        this.label = label;
        this.checked = checked;
        this.oldChecked = oldChecked;
        this.changed = changed;
    }

    /**
     * The child id in the list is the data row id.
     */
    public long getId() {
        return this.dataId;
    }

    public long getDataId() {
        return this.dataId;
    }

    public String getEmail() {
        return this.email;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
