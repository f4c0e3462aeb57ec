/*
 * Draws the drag shadow for a card as the fixed drag_card bitmap, with an optional red index
 * number painted over it. The bitmap is decoded once in the constructor and reused by both
 * onProvideShadowMetrics, which sizes the shadow to it, and onDrawShadow.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

class CardDragShadowBuilder extends View.DragShadowBuilder {
	private Bitmap dragBitmap;
	private Context context;
	private int index;
	private boolean showIndex;

	public CardDragShadowBuilder(View view, boolean showIndex, int index,
			Context context) {
		super(view);
		this.context = context;
		this.dragBitmap = BitmapFactory.decodeResource(this.context
				.getResources(), R.drawable.drag_card);
		this.showIndex = showIndex;
		this.index = index;
	}

	public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
		int width = this.dragBitmap.getWidth();
		int height = this.dragBitmap.getHeight();
		CardUtils.logInfo("", "drag view width and height:" + width + "," + height);
		shadowSize.set(width, height);
		// Putting the touch point at x 0 and half the height places the finger at the middle of
		// the shadow's left edge; for a 200x100 bitmap that is (0, 50).
		touchPoint.set(0, height / 2);
	}

	public void onDrawShadow(Canvas canvas) {
		canvas.drawBitmap(this.dragBitmap, 0.0F, 0.0F, null);
		if (showIndex) {
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setTextSize(50.0f);
			// drawText treats these coordinates as the left end of the text baseline, so the
			// number extends right of and above the exact centre.
			canvas.drawText(Integer.toString(this.index), canvas.getWidth() / 2,
					canvas.getHeight() / 2, paint);
		}
	}
}
