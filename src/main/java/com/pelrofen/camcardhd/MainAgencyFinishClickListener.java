/*
 * Finishes the agency activity when the attached dialog button is clicked; its body is the same as
 * MainAgencyCloseClickListener's.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class MainAgencyFinishClickListener implements DialogInterface.OnClickListener {
   
    final MainAgencyActivity activity;

    MainAgencyFinishClickListener(MainAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
