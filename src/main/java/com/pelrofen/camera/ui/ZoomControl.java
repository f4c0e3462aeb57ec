/*
 * The bar's progress is the zoom index. Drags by the user reach the listener on every step only
 * when smooth zoom is supported. Releasing the bar always reports the final index, so without
 * smooth zoom the camera zooms once per gesture.
 */
package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The zoom bar: index 0 to the camera's maximum zoom index. */
public class ZoomControl extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnZoomChangeListener {
        void onZoomValueChanged(int index);
    }

    private OnZoomChangeListener listener;
    private boolean smoothZoomSupported;

    public ZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar listens to itself. Setting another seek bar listener from outside would replace
        // this one and stop zoom reports.
        setOnSeekBarChangeListener(this);
    }

    public void setZoomMax(int max) {
        setMax(max);
    }

    public void setZoomIndex(int index) {
        setProgress(index);
    }

    /** With smooth zoom the camera follows the bar while it moves, else when it is let go. */
    public void setSmoothZoomSupported(boolean supported) {
        smoothZoomSupported = supported;
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        this.listener = listener;
    }

    public void setOrientation(int degrees) {
        setRotation(-degrees);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The fromUser check keeps setZoomIndex calls from being reported back to the listener.
        if (fromUser && smoothZoomSupported && listener != null) {
            listener.onZoomValueChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // With smooth zoom, this can repeat the index that the last drag step already reported.
        if (listener != null) {
            listener.onZoomValueChanged(getProgress());
        }
    }
}
