/*
 * Touch listener that never handles an event: onTouch returns false for every event, and the
 * stored activity is not used.
 */
package com.pelrofen.camcardhd;

import android.view.MotionEvent;
import android.view.View;

class ViewImageNoopTouchListener implements View.OnTouchListener {

    final ViewImageActivity activity;

    ViewImageNoopTouchListener(ViewImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

}
