/*
 * Click listener that returns image paths to the calling activity and then finishes. It puts them
 * in the "image_path" and "trimed_image_path" extras with RESULT_OK.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelrofen.camcardhd.model.CardUtils;

class DealImageConfirmListener implements View.OnClickListener {

    private final DealImage activity;

    DealImageConfirmListener(DealImage activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent returnIntent = new Intent();
        // Without a separate card image, the working image serves as the original. A timestamped
        // copy of it in tmpDir then becomes the trimmed image. With a card image, the working
        // image is the trimmed one and the card image is the original.
        if (activity.cardImagePath == null) {
            returnIntent.putExtra("image_path", activity.imagePath);

            String cropName = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
            CardUtils.copyFileSafe(activity.imagePath, cropName);
            returnIntent.putExtra("trimed_image_path", cropName);
        } else {
            returnIntent.putExtra("trimed_image_path", activity.imagePath);
            returnIntent.putExtra("image_path", activity.cardImagePath);
        }

        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }

}
