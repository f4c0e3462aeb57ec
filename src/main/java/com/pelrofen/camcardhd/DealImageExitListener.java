/*
 * Finishes the DealImage activity when the dialog button it is attached to is pressed, whichever
 * button it is.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class DealImageExitListener implements DialogInterface.OnClickListener {

    DealImageExitListener(final DealImage activity) {
        this.activity = activity;
    }

    final DealImage activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
