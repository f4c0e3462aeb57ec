/*
 * Pinch-zoom handler for the rect-recognize image: it calls updateCropRect when a pinch starts,
 * applies the new scale at each step, and calls refreshRects when the pinch ends.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final RectRecognizeFragment fragment;
    
    ScaleListener(RectRecognizeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        fragment.updateCropRect();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        fragment.refreshRects();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The new scale is the current scale times this step's factor, e.g. 1.5 × 1.2 = 1.8; a NaN
        // product rejects the step.
        Float scaleFactor = fragment.imageView.getScale() * detector.getScaleFactor();
        if (scaleFactor.isNaN()) {
            return false; 
        }
        
        // snap to the original size when nearly unzoomed
        if ( scaleFactor < 1.02F) {
            scaleFactor = 1.0f;
        }
        fragment.imageView.setScale(scaleFactor);

        // The fragment is told the same value that was just set on the view, so the two stay in
        // step.
        fragment.applyZoom(scaleFactor);
        return true;
    } 
}
