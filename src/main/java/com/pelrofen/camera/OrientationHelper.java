package com.pelrofen.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Keeps the screen in its current orientation while the camera UI is up. */
public class OrientationHelper {

    private Activity activity;

    public OrientationHelper(Activity activity) {
        this.activity = activity;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void release() {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity = null;
        }
    }
}
