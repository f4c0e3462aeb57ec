/*
 * Pinch-zoom handler for the activity's image view: it multiplies the gesture factor by the
 * current scale and applies the result only when it is at least 1.
 */
package com.pelrofen.camcardhd;

import com.pelrofen.camcardhd.view.ImageGestureHelper;
import com.pelrofen.camcardhd.view.ScaleGestureListener;

class ScaleListener extends ScaleGestureListener
{
	final ViewImageActivity activity;
	
	ScaleListener(ViewImageActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
    public boolean onScale(ImageGestureHelper detector) {
        Float scaleFactor = detector.getScaleFactor();
        // A NaN factor is ignored and the gesture is reported as not handled.
        if (scaleFactor.isNaN()) {
            return false;
        }
        scaleFactor *= activity.imageView.getScale();
        // Values just above 1 snap to exactly 1, so 1.03 becomes 1.0, while 1.05 is kept.
        if (scaleFactor > 1.0f && scaleFactor < 1.05) {
            scaleFactor = 1.0f;
        }
        
        // Results below 1 are rejected, so the image never shrinks below its base scale.
        if (scaleFactor < 1.0f) {
            return false;
        } else {
            activity.imageView.setScale(scaleFactor);
            return true;
        }
    }
}
