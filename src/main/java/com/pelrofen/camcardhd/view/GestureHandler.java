package com.pelrofen.camcardhd.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** The zoom views: a drag pans a zoomed image, a double tap zooms in or back. */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final ImageViewTouchBase view;

    GestureHandler(ImageViewTouchBase view) {
        this.view = view;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (view.getScale() > 1f) {
            view.translateBy(-distanceX, -distanceY);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (view.getScale() > 2f) {
            view.zoomTo(1f);
        } else {
            view.zoomTo(3f, e.getX(), e.getY());
        }
        return true;
    }
}
