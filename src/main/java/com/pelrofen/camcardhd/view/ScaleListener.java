package com.pelrofen.camcardhd.view;

/** TouchImageView: a pinch zooms, never below the fitted image. */
class ScaleListener extends ScaleGestureListener {
    final TouchImageView view;

    ScaleListener(TouchImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ImageGestureHelper detector) {
        float scale = view.getScale() * detector.getScaleFactor();
        if (scale < 1f) {
            return false;
        }
        view.zoomTo(scale);
        return true;
    }
}
