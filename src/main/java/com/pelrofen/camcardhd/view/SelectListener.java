package com.pelrofen.camcardhd.view;

import android.view.MotionEvent;

/**
 * Told by SelectView about multi-touch gestures and about every change of the selection rect.
 */
public interface SelectListener {
    void onMultiTouch(MotionEvent event);

    void onRectChanged(int left, int top, int width, int height, int state);
}
