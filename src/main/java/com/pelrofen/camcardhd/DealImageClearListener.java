/*
 * Click listener that deletes both the working image and the card image, each together with its
 * thumbnail, and then closes the DealImage activity.
 */
package com.pelrofen.camcardhd;

import android.view.View;

import com.pelrofen.camcardhd.model.CardUtils;

class DealImageClearListener implements View.OnClickListener {

    private final DealImage activity;

    DealImageClearListener(DealImage activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CardUtils.deleteImageAndThumbnail(activity.imagePath);
        CardUtils.deleteImageAndThumbnail(activity.cardImagePath);
        activity.finish();
    }

}
