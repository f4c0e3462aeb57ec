package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

/**
 * Handles the confirm dialog: any button clicked clears the back image, since whichButton is not
 * checked.
 */
class EditImageConfirmListener implements DialogInterface.OnClickListener {

    /** The fragment. */
    final EditImageFragment fragment;

    /**
     * Instantiates a new edits the image confirm listener.
     * 
     * @param frag
     *            the frag
     */
    EditImageConfirmListener(EditImageFragment frag) {
        this.fragment = frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.fragment.clearBackImage();
    }
}
