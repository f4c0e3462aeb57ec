package com.pelrofen.camcardhd.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * ScrollableImageViewTouch's touches: the pinch detector sees all, the gesture detector only those
 * outside a pinch, then the handler. Every touch is consumed.
 */
class TouchListener implements View.OnTouchListener {
    final ScrollableImageViewTouch view;
    final View.OnTouchListener handler;

    TouchListener(ScrollableImageViewTouch view, View.OnTouchListener handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view.scaleDetector.onTouchEvent(event);
        if (!view.scaleDetector.isInProgress()) {
            view.gestureDetector.onTouchEvent(event);
        }
        handler.onTouch(v, event);
        return true;
    }
}
