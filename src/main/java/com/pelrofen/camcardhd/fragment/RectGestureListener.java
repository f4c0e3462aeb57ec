/*
 * Keeps the on-screen selection tied to the image during gestures. onDown stores the selection in
 * image coordinates in cropRect using the inverse image matrix. Scrolling while zoomed in and
 * double-tapping move or rescale the image, then map cropRect and the bitmap bounds forward
 * through the new matrix, so the selection and its limits follow the image.
 */
package com.pelrofen.camcardhd.fragment;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelrofen.camcardhd.model.CardUtils;

class RectGestureListener extends GestureDetector.SimpleOnGestureListener {
	final RectRecognizeFragment fragment;

	RectGestureListener(RectRecognizeFragment f){
		fragment = f;
	}
	
	@Override
    public boolean onDown(final MotionEvent e) {
		fragment.selectView.getRect(fragment.selectRect);
            // map the selection back to image coordinates
            Matrix imageMatrix = fragment.imageView.getImageMatrix();
            Matrix matrix = new Matrix();
            imageMatrix.invert(matrix);
            matrix.mapRect(fragment.cropRect, fragment.selectRect);
            CardUtils.logDebug("RectRecognizeFragment", "Rect:"+fragment.selectRect.left 
                    +","+fragment.selectRect.top +","+fragment.selectRect.right+","+fragment.selectRect.bottom);

        return true;
    }

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		// At scale 1 or below scrolling does nothing but still returns true.
		if (fragment.imageView.getScale() > 1){
	        	// GestureDetector reports distance as previous minus current position, so negating
	        	// it moves the image with the finger.
	        	fragment.imageView.panBy(-distanceX, -distanceY);
        		Matrix matrix = fragment.imageView.getImageMatrix();
        		matrix.mapRect(fragment.imageBounds, fragment.bitmapBounds);
        		fragment.selectView.setLimitRect(fragment.imageBounds);
        		matrix.mapRect(fragment.selectRect, fragment.cropRect);
        		fragment.selectView.setRect(fragment.selectRect);
        		fragment.selectView.invalidate();
	    }
		
		return true;
	}
	
	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		float mZoom = fragment.imageView.getScale();
		
		// Toggles zoom: above 2 resets to 1, otherwise zooms to 3 around the tap, e.g. 1 gives 3,
		// 3 gives 1, exactly 2 gives 3.
		if (mZoom > 2.0F) {
			mZoom = 1;
			fragment.imageView.zoomTo(mZoom);
		} else {
			mZoom = 3;
			fragment.imageView.zoomTo(mZoom, e.getX(), e.getY());
		}
		
		Matrix matrix = fragment.imageView.getImageMatrix();
		matrix.mapRect(fragment.imageBounds, fragment.bitmapBounds);
		fragment.selectView.setLimitRect(fragment.imageBounds);
		matrix.mapRect(fragment.selectRect, fragment.cropRect);
		fragment.selectView.setRect(fragment.selectRect);
		
		fragment.selectView.setScale(mZoom);
		fragment.selectView.invalidate();
		
		fragment.updateZoomControls();
		
		return true;
	}

}
