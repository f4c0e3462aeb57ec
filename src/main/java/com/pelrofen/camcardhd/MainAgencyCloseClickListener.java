/*
 * Finishes the agency activity when the dialog button it is attached to is clicked, whichever
 * button that is.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class MainAgencyCloseClickListener implements DialogInterface.OnClickListener {
   
    final MainAgencyActivity activity;

    MainAgencyCloseClickListener(MainAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.finish();
    }

}
