package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that turns to stay upright when the device turns. */
public class RotateImageView extends ImageView {

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** degrees: the device orientation, counted clockwise. */
    public void setOrientation(int degrees) {
        setRotation(-degrees);
    }
}
