/*
 * Selection listener that ignores rectangle changes and routes multi-touch events to the
 * fragment's detectors, sending them to the gesture detector only when no pinch is in progress, so
 * a pinch does not also scroll or double-tap.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.MotionEvent;

import com.pelrofen.camcardhd.view.SelectListener;

class RectTouchListener implements SelectListener {
	final RectRecognizeFragment fragment;

	RectTouchListener(RectRecognizeFragment f){
		fragment = f;
	}
	@Override
	public void onRectChanged(int left, int top, int right, int bottom,
			int selectPoint) {
		// do nothing
	}

	@Override
	public void onMultiTouch(MotionEvent touchEvent) {
        fragment.scaleDetector.onTouchEvent(touchEvent);
        boolean isScale = fragment.scaleDetector.isInProgress();
        if (!isScale) {
        	fragment.gestureDetector.onTouchEvent(touchEvent);
        }
	}

}
