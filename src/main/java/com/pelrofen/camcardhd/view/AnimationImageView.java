/*
 * Shows a source bitmap as the ordinary image and paints the top part of a second frame bitmap
 * over it, scaled to fit centred in the view. updateMatrix computes the frame's on-screen
 * rectangle whenever the frame or the view size changes. setClipPercent turns a percentage into
 * matching source and on-screen heights from that rectangle, and onDraw paints just that strip.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelrofen.camcardhd.model.CardUtils;

public class AnimationImageView extends ImageView {
	Bitmap frameBitmap;
	Bitmap sourceBitmap;

	/**
	 * Both heights start at 0, so nothing of the frame is painted until setClipPercent runs.
	 */
	int srcHeight = 0;
	int dstHeight = 0;
	private Matrix imageMatrix;
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	private RectF bitmapRect = new RectF();
	private RectF viewRect = new RectF();
	Paint paint;

	public AnimationImageView(Context context) {
		super(context);
		initPaint();
	}

	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public AnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
	}

	public void setSourceBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			sourceBitmap = bitmap;
			setImageBitmap(sourceBitmap);
		}
	}

	public void setFrameBitmap(Bitmap bmp) {
		frameBitmap = bmp;
		updateMatrix();
	}

	// maps the frame bitmap's bounds to where it is shown inside the view
	private void updateMatrix() {
		if (frameBitmap != null) {
			imageMatrix = new Matrix();
			bitmapRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
			viewRect.set(0, 0, getWidth(), getHeight());
			imageMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
			// After this mapping, bitmapRect holds the frame's displayed rectangle in view
			// coordinates, which setClipPercent and onDraw read.
			imageMatrix.mapRect(bitmapRect);

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		CardUtils.logInfo("View", "onSizeChanged");
		updateMatrix();
	}

	public void setClipPercent(int percent) {
		if (frameBitmap != null) {
			// For example, a 400 px tall frame shown 200 px tall at 25 percent gives srcHeight 100
			// and dstHeight 50, so the top quarter of the frame fills the top 50 px of its
			// displayed area.
			srcHeight = frameBitmap.getHeight() * percent / 100;
			dstHeight = (int) (percent * bitmapRect.height() / 100);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frameBitmap != null) {
			srcRect.set(0, 0, frameBitmap.getWidth(), srcHeight);
			dstRect.set(bitmapRect.left, bitmapRect.top, bitmapRect.right,
					bitmapRect.top + dstHeight);
			canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
		}
	}
}
