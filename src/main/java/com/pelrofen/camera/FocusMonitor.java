package com.pelrofen.camera;

import android.hardware.Camera;

/**
 * Follows a smooth zoom: records each reached index and, when the zoom stops short of the
 * target, starts it again towards the target.
 */
@SuppressWarnings("deprecation")
class FocusMonitor implements Camera.OnZoomChangeListener {
    final CaptureActivity activity;

    FocusMonitor(CaptureActivity activity) {
        this.activity = activity;
    }

    Camera.OnZoomChangeListener getListener() {
        return this;
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        activity.exposureIndex = zoomValue;
        // zoomState 0 is ZOOM_STOPPED, 1 ZOOM_START
        if (stopped && activity.zoomState != 0) {
            if (zoomValue != activity.focusState) {
                SmoothZoomHelper.startSmoothZoom(camera, activity.focusState);
                activity.zoomState = 1;
            } else {
                activity.zoomState = 0;
            }
        }
    }
}
