/*
 * A ScrollView that never takes touch streams away from its children. It still runs the
 * ScrollView's own intercept logic but discards the result, so it scrolls only from events that
 * reach it directly.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NonInterceptTouchScrollView extends ScrollView {

	public NonInterceptTouchScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public NonInterceptTouchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonInterceptTouchScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return false;
	}
}
