package com.pelrofen.camcardhd.view;

import android.view.MotionEvent;
import android.view.View;

/** ScrollableImageViewTouch: at the end of a touch the image is put back on the view. */
class TouchHandler implements View.OnTouchListener {
    final ScrollableImageViewTouch view;

    TouchHandler(ScrollableImageViewTouch view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.translateBy(0, 0);
        }
        return true;
    }
}
