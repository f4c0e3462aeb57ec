package com.pelrofen.camcardhd.view;

import android.view.ScaleGestureDetector;

/** ScrollableImageViewTouch: a pinch zooms around its focus, never below the fitted image. */
class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ScrollableImageViewTouch view;

    ScaleHandler(ScrollableImageViewTouch view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = view.getScale() * detector.getScaleFactor();
        view.zoomTo(Math.max(1f, scale), detector.getFocusX(), detector.getFocusY());
        return true;
    }
}
