/*
 * Runs the image activity's recognizeNormal when the dialog button this listener is attached to is
 * clicked, whichever button that is.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class ViewImageCancelListener implements DialogInterface.OnClickListener {
   
    final ViewImageActivity activity;

    ViewImageCancelListener(ViewImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.recognizeNormal();
    }

}
