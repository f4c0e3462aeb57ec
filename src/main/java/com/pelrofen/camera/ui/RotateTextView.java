package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text that turns to stay upright when the device turns. */
public class RotateTextView extends TextView {

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degrees) {
        setRotation(-degrees);
    }
}
