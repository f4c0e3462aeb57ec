/*
 * Rounds each orientation reading to the nearest quarter turn and, only when that value changes,
 * stores it in the activity and reports it combined with the display rotation.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * The device orientation, rounded to a multiple of 90 degrees, for the picture's rotation and the
 * controls.
 */
public class OrientationSensor extends OrientationEventListener {

    private final CaptureActivity activity;

    public OrientationSensor(Context context, CaptureActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Adding 45 before the integer division rounds to the nearest quarter: 44 gives 0, 46
        // gives 90, and 316 gives 360, which becomes 0.
        int rounded = ((orientation + 45) / 90 * 90) % 360;
        if (rounded != activity.orientation) {
            activity.orientation = rounded;
            activity.onOrientationUpdated((360 - rounded + activity.displayRotation) % 360);
        }
    }
}
