/*
 * Dialog button listener that closes the DealImage activity whichever button is pressed; it sets
 * no result of its own.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class DealImageCancelListener implements DialogInterface.OnClickListener {

    private final DealImage activity;

    DealImageCancelListener(DealImage activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
