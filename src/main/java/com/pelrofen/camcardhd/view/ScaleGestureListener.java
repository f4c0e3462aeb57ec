package com.pelrofen.camcardhd.view;

/** Hears the pinches an ImageGestureHelper detects. */
public abstract class ScaleGestureListener {
    /** false keeps the factor growing from the last accepted step. */
    public abstract boolean onScale(ImageGestureHelper detector);
}
