package com.pelrofen.camcardhd.fragment;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Forwards the clicked menu item's id to the fragment and always returns true, so the click counts
 * as handled.
 */
class EditImageMenuListener implements PopupMenu.OnMenuItemClickListener {

    /** The fragment. */
    final EditImageFragment fragment;

    /**
     * Instantiates a new edits the image menu listener.
     * 
     * @param frag
     *            the frag
     */
    EditImageMenuListener(EditImageFragment frag) {
        this.fragment = frag;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        this.fragment.onImageAction(menuItem.getItemId());
        return true;
    }
}
