/*
 * Turns VerticalProgressBar into a draggable vertical seek bar: touch height and D-pad up/down
 * become progress passed to changeProgress, and a thumb drawable is laid out along the track and
 * drawn over the progress. onSizeChanged sets the thumb's horizontal bounds and vertical position,
 * and setVisualProgress later moves it only vertically. keyStep, recalculated on each setProgress,
 * sets how far one key press moves.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelrofen.camcardhd.StyleableIds;

public class AbsVerticalSeekBar extends VerticalProgressBar {

	/**
	 * Draw the thumb.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable thumb = this.thumb;
		if (thumb != null) {
			// The thumb is shifted up by thumbOffset, so a thumb whose offset is half its height
			// is centred on the progress point computed in layoutThumb.
			canvas.save();
			canvas.translate(paddingLeft, paddingTop - thumbOffset);
			thumb.draw(canvas);
			canvas.restore();
		}
	}

	boolean touchEnabled = true;

	// hook for subclasses
	void onTouchStart() {

	}

	// hook for subclasses
	void onTouchEnd() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// A disabled bar returns false so the touch passes on, and every other action, handled or
		// not, is consumed.
		if (!touchEnabled || !isEnabled()) {
			return false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			onTouchStart();
			updateFromTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			updateFromTouch(event);
			// Once dragging starts, the parent is asked not to intercept, so a scrolling container
			// cannot take over the gesture.
			requestNoIntercept();
			break;
		case MotionEvent.ACTION_CANCEL:
			onTouchEnd();
			setPressed(false);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			updateFromTouch(event);
			onTouchEnd();
			setPressed(false);
			invalidate();
			break;
		}
		return true;
	}

	private void updateFromTouch(MotionEvent event) {
		float scale;
		float off = 0;
		float y = event.getY();
		final int height = getHeight();
		final int available = height - paddingTop - paddingBottom;
		// distance from the bottom edge, since progress grows upwards
		final int offVal = height - (int) y;
		// For example, height 240 with 20 px top and bottom padding leaves 200, and a touch at
		// y=140 gives offVal 100 and scale 0.4, so with max 100 the progress is offset + 40.
		// Touches in the padding clamp to 0 or max without the offset.
		if (offVal < paddingBottom) {
			scale = 0.0f;
		} else if (offVal > height - paddingTop) {
			scale = 1.0f;
		} else {
			scale = (float) (offVal - paddingBottom) / available;
			off = this.offset;
		}
		final int progress = (int) (off + scale * getMax());
		changeProgress(progress, true);
	}

	private void requestNoIntercept() {
		if (viewParent != null) {
			viewParent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private static final int NO_ALPHA = 255;

	private Drawable thumb;

	private int thumbOffset;

	/**
	 * The disabled alpha.
	 */
	private float disabledAlpha;

	public AbsVerticalSeekBar(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableIds.androidPairAttrs, defStyleAttr, 0);
		// setThumb sets thumbOffset to half the thumb height, which then serves as the default for
		// the explicit offset attribute.
		setThumb(a.getDrawable(0));
		setThumbOffset(a.getDimensionPixelOffset(1, getThumbOffset()));
		a.recycle();

		a = context.obtainStyledAttributes(attrs,
				StyleableIds.androidSingleAttr, 0, 0);
		disabledAlpha = a.getFloat(0, 0.5f);
		a.recycle();
	}

	/**
	 * No attributes are read here, so the thumb stays null and disabledAlpha 0 until they are set.
	 */
	public AbsVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setThumb(Drawable thumb) {
		if (thumb != null) {
			thumb.setCallback(this);
			thumbOffset = thumb.getIntrinsicHeight() / 2;
		}
		this.thumb = thumb;
		invalidate();
	}

	public int getThumbOffset() {
		return thumbOffset;
	}

	public void setThumbOffset(int thumbOffset) {
		this.thumbOffset = thumbOffset;
		invalidate();
	}

	private int keyStep = 1;

	public void setKeyStep(int step) {
		keyStep = step < 0 ? -step : step;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// This keeps one key press at about a twentieth of the range. For example, max 1000 with
		// step 1 becomes step 50, while max 10 keeps step 1. A zero step also resets, and the step
		// never drops below 1.
		if (keyStep == 0 || getMax() / keyStep > 20) {
			final int step = Math.max(1, Math.round((float) getMax() / 20));
			setKeyStep(step);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == thumb || super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		Drawable progressDrawable = getProgressDrawable();
		if (progressDrawable != null) {
			int alpha = isEnabled() ? NO_ALPHA : (int) (NO_ALPHA * disabledAlpha);
			progressDrawable.setAlpha(alpha);
		}

		if (thumb != null && thumb.isStateful()) {
			thumb.setState(getDrawableState());
		}
	}

	// hook for subclasses
	void onKeyStep() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		int progress = getProgress();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (progress < getMax()) {
				changeProgress(progress + keyStep, true);
				onKeyStep();
				return ret;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (progress > 0) {
				changeProgress(progress - keyStep, true);
				onKeyStep();
				return ret;
			}
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	void setVisualProgress(float visualProgress, boolean fromUser) {
		Drawable d = thumb;
		if (d != null) {
			layoutThumb(getHeight(), d, visualProgress, Integer.MIN_VALUE);
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Drawable progressDrawable = getCurrentDrawable();
		Drawable thumb = this.thumb;
		int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();

		int trackWidth = Math.min(maxWidth, w - paddingRight - paddingLeft);
		float scale;
		int max = getMax();
		if (max > 0)
			scale = (float) getProgress() / max;
		else
			scale = 0.0F;
		// A thumb wider than the track gets a negative left inset, and the progress drawable is
		// narrowed by that inset on both sides. For example, track 10 and thumb 30 give inset 10
		// and a thumb left edge at -10. Otherwise the thumb is centred on the track.
		if (thumbWidth > trackWidth) {
			int inset = (thumbWidth - trackWidth) / 2;
			if (thumb != null)
				layoutThumb(h, thumb, scale, inset * -1);
			if (progressDrawable != null)
				progressDrawable.setBounds(inset, 0, w - paddingRight - paddingLeft - inset,
						h - paddingBottom - paddingTop);
		} else {
			if (progressDrawable != null)
				progressDrawable.setBounds(0, 0, w - paddingRight - paddingLeft,
						h - paddingBottom - paddingTop);
			int inset = (trackWidth - thumbWidth) / 2;
			if (thumb != null)
				layoutThumb(h, thumb, scale, inset);
		}
	}

	private void layoutThumb(int height, Drawable drawable, float scale, int left) {
		int available = height - paddingTop - paddingBottom;
		int thumbWidth = drawable.getIntrinsicWidth();
		int thumbHeight = drawable.getIntrinsicHeight();
		// For example, 200 px available, a 20 px thumb with offset 10 and scale 0.25 give thumbTop
		// 150. onDraw shifts that up by 10, so the thumb spans 140 to 160 and is centred a quarter
		// of the way up.
		int thumbTop = (int) ((available - thumbHeight + thumbOffset * 2) * (1.0F - scale));
		int right;
		// Integer.MIN_VALUE keeps the current horizontal bounds
		if (left == Integer.MIN_VALUE) {
			Rect bounds = drawable.getBounds();
			left = bounds.left;
			right = bounds.right;
		} else {
			right = left + thumbWidth;
		}
		drawable.setBounds(left, thumbTop, right, thumbTop + thumbHeight);
	}

	float offset;

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		Drawable progressDrawable = getCurrentDrawable();
		int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
		int width;
		if (progressDrawable != null) {
			// Width is the wider of the thumb and the progress drawable clamped to
			// minWidth..maxWidth. Without a progress drawable, both width and height are 0,
			// leaving only the padding.
			int progressWidth = Math.max(minWidth, Math.min(maxWidth, progressDrawable.getIntrinsicWidth()));
			width = Math.max(thumbWidth, progressWidth);
			height = Math.max(minHeight, Math.min(maxHeight, progressDrawable.getIntrinsicHeight()));
		} else {
			width = 0;
		}
		int measuredWidth = width + (paddingLeft + paddingRight);
		int measuredHeight = height + (paddingTop + paddingBottom);
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
				resolveSize(measuredHeight, heightMeasureSpec));
	}
}
