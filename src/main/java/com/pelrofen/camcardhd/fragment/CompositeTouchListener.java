/*
 * Passes each touch to the wrapped listener, ignoring its result, then to the fragment's scale
 * detector, and to its gesture detector only when no pinch is in progress; it always consumes the
 * event.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.MotionEvent;
import android.view.View;

class CompositeTouchListener implements View.OnTouchListener {
	final RectRecognizeFragment fragment;
	final View.OnTouchListener listener;
	CompositeTouchListener(RectRecognizeFragment f, View.OnTouchListener l) {
		fragment = f;
		listener = l;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		listener.onTouch(v, event);
        fragment.scaleDetector.onTouchEvent(event);
        boolean isScale = fragment.scaleDetector.isInProgress();
        if (!isScale) {
        	fragment.gestureDetector.onTouchEvent(event);
        }
        return true;
	}
}
