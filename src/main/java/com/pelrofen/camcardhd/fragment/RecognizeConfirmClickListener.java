/*
 * Applies the current crop selection: the crop rectangle is saved before the image view confirms,
 * then zoom and rectangles are synced to the image view's new scale.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;

class RecognizeConfirmClickListener implements View.OnClickListener {
	final RectRecognizeFragment fragment;

	RecognizeConfirmClickListener(RectRecognizeFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.updateCropRect();
		fragment.imageView.confirm();

        fragment.applyZoom(fragment.imageView.getScale());
        fragment.refreshRects();
	}

}
