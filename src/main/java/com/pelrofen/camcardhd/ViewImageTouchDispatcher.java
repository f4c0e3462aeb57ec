/*
 * Sends each touch to the delegate and then to the activity's scale helper. The gesture detector
 * gets it only while no scale is in progress, and the event is always consumed.
 */
package com.pelrofen.camcardhd;

import android.view.MotionEvent;
import android.view.View;

class ViewImageTouchDispatcher implements View.OnTouchListener {
   
    final ViewImageActivity activity;
    final View.OnTouchListener delegate;

    ViewImageTouchDispatcher(ViewImageActivity activity, View.OnTouchListener delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The delegate's return value is ignored.
        delegate.onTouch(v, event);
        activity.scaleHelper.onTouchEvent(event);
        if (!activity.scaleHelper.isInProgress())
            activity.gestureDetector.onTouchEvent(event);
        return true;
    }

}
