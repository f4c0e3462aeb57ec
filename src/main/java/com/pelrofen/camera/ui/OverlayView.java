package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A view over the preview that turns with the device and follows the controls' enabled state. */
public class OverlayView extends FrameLayout {

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degrees) {
        setRotation(-degrees);
    }
}
