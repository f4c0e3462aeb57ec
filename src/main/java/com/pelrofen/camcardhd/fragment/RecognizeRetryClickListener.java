/*
 * Same order as the confirm handler but calling retry: the crop rectangle is saved first, then
 * zoom and rectangles are refreshed from the resulting scale.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;

class RecognizeRetryClickListener implements View.OnClickListener {
	final RectRecognizeFragment fragment;

	RecognizeRetryClickListener(RectRecognizeFragment f) {
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		fragment.updateCropRect();
        fragment.imageView.retry();

        fragment.applyZoom(fragment.imageView.getScale());
        fragment.refreshRects();
	}

}
