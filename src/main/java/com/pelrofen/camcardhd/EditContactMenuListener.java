/*
 * Routes each add-field popup choice to addContactItem; the note and nickname items then hide
 * themselves, and EditItemCallback shows them again once that section is emptied. Returning true
 * consumes the click.
 */
package com.pelrofen.camcardhd;

import android.view.MenuItem;
import android.widget.PopupMenu;

class EditContactMenuListener implements PopupMenu.OnMenuItemClickListener {

    EditContactMenuListener(final EditContactActivity activity) {
        this.activity = activity;
    }

    final EditContactActivity activity;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        activity.addContactItem(id);

        if (R.id.edit_note_add == id) {
            item.setVisible(false);
        }
        if (R.id.edit_nickname_add == id) {
            item.setVisible(false);
        }
        return true;
    }

}
