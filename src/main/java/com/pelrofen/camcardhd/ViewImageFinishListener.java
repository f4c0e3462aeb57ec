/*
 * Closes the image activity when the attached dialog button is clicked, no matter which button it
 * was.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class ViewImageFinishListener implements DialogInterface.OnClickListener {
   
    final ViewImageActivity activity;

    ViewImageFinishListener(ViewImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
