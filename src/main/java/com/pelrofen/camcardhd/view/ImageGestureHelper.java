package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** Detects pinches on the touches it is fed and tells a ScaleGestureListener. */
public class ImageGestureHelper implements ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector detector;
    private final ScaleGestureListener listener;

    public ImageGestureHelper(Context context, ScaleGestureListener listener) {
        this.listener = listener;
        detector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public boolean isInProgress() {
        return detector.isInProgress();
    }

    /** The scale since the last step the listener accepted. */
    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        return listener.onScale(this);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
    }
}
