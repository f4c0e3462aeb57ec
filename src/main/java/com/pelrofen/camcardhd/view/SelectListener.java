package com.pelrofen.camcardhd.view;

import android.view.MotionEvent;

/** Hears SelectView: the selection moved or was resized, or a multi-touch gesture arrived. */
public interface SelectListener {
    /** The selection in view coordinates, as left, top, width, height; state is the drag kind. */
    void onRectChanged(int left, int top, int width, int height, int state);

    void onMultiTouch(MotionEvent event);
}
