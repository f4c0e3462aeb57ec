/*
 * Handles gestures on the image activity's zoomable view. Scrolling pans only while the image is
 * zoomed in, a double tap toggles the zoom, and single taps are consumed without any action.
 */
package com.pelrofen.camcardhd;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelrofen.camcardhd.view.ImageViewTouch;
import com.pelrofen.camcardhd.view.ImageViewTouchBase;

class ViewImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    
    final ViewImageActivity activity;

    ViewImageGestureListener(ViewImageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        ImageViewTouch view = activity.imageView;
        // At scale 1 or below a drag does nothing, yet it is still reported as handled.
        if (view.getScale() > 1f) {
            view.scrollBy(-distanceX, -distanceY);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        ImageViewTouchBase view = activity.imageView;
        float scale = view.getScale();
        // Above 2x the view resets to 1x; at 2x or less it zooms to 3x at the tap coordinates. So
        // a double tap at scale 2.5 resets and one at 1.5 zooms in.
        if (scale > 2.0f) {
            view.zoomTo(1.0f);
        } else {
            view.zoomTo(3.0f, e.getX(), e.getY());
        }
        return true;
    }
}
