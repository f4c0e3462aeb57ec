/*
 * Holds one bitmap, fixed at construction, and returns that same object from getBitmap without
 * copying.
 */
package com.pelrofen.camcardhd.view;

import android.graphics.Bitmap;

/** The bitmap an ImageViewTouchBase shows. */
public class BitmapImageSource {
    private final Bitmap bitmap;

    public BitmapImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
