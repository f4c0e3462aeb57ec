/*
 * Handler that applies progress messages to the DealImage screen. msg.what selects the action.
 * arg1 carries either a string resource id or a progress value.
 */
package com.pelrofen.camcardhd;

import android.os.Handler;
import android.os.Message;

import com.pelrofen.camcardhd.model.CardUtils;

class DealImageHandler extends Handler {

    private final DealImage activity;

    DealImageHandler(DealImage activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

        // 100 discards the working image and its thumbnail and closes the screen.
        case 100:
            CardUtils.deleteImageAndThumbnail(activity.imagePath);
            activity.finish();
            break;

        case 101:
            // 101 starts a new step: arg1 is the label's string resource id, and the bar restarts
            // at 0.
            activity.stepText.setText(msg.arg1);
            activity.progressBar.setProgress(0);
            break;

        case 102:
            activity.progressBar.setProgress(msg.arg1);
            break;

        case 103:
            activity.progressBar.setProgress(msg.arg1);
            // 103 drives both the progress bar and the image view's clip percent with the same
            // arg1 value.
            activity.imageView.setClipPercent(msg.arg1);
            break;

        case 104:
            activity.progressBar.setProgress(msg.arg1);
            break;

        case 105:
            activity.progressBar.setProgress(msg.arg1);
            activity.imageView.invalidate();
            break;

        case 106:
            // 106 ends processing. In getImage mode it shows the result buttons. Otherwise it
            // opens the contact editor, unless editFrom is 6.
            if (activity.getImage) {
                activity.showResultButtons();
            } else {
                if (activity.editFrom != 6) {
                    activity.goToEditContact();
                }
            }
            break;
        }
    }
}
