/*
 * Calls the image activity's goToNextStep with true when the attached dialog button is clicked,
 * whichever button that is.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class ViewImageConfirmListener implements DialogInterface.OnClickListener {
   
    final ViewImageActivity activity;

    ViewImageConfirmListener(ViewImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.goToNextStep(true);
    }

}
