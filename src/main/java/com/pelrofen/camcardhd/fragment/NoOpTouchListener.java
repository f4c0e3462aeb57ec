/*
 * Touch listener that never handles events: returning false lets the view process every touch
 * itself.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {
	final RectRecognizeFragment fragment;

	NoOpTouchListener(RectRecognizeFragment f) {
		fragment = f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
