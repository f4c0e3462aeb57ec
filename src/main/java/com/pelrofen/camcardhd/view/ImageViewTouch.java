package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/** The zoomable card image of the image viewer and of the rectangle recognition. */
public class ImageViewTouch extends ImageViewTouchBase {

    // One zoom button step.
    private static final float ZOOM_STEP = 1.25f;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(BitmapImageSource source, boolean resetZoom) {
        setImageSource(source, resetZoom);
    }

    public void setBitmap(Bitmap bitmap, boolean resetZoom) {
        setImageSource(new BitmapImageSource(bitmap), resetZoom);
    }

    public void setScale(float scale) {
        zoomTo(scale);
    }

    public boolean canZoomIn() {
        return getScale() < maxZoom;
    }

    public boolean canZoomOut() {
        return getScale() > 1f;
    }

    /** The zoom-in button: one step closer. */
    public void confirm() {
        zoomTo(getScale() * ZOOM_STEP);
    }

    /** The zoom-out button: one step back, never below the fitted image. */
    public void retry() {
        zoomTo(Math.max(1f, getScale() / ZOOM_STEP));
    }
}
