package com.pelrofen.camera;

import android.hardware.Camera;

/** The end of a focus: the camera is ready again and the controller takes a pending picture. */
@SuppressWarnings("deprecation")
class AutoFocusHandler implements Camera.AutoFocusCallback {
    final CaptureActivity activity;

    AutoFocusHandler(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean focused, Camera camera) {
        if (activity.paused) {
            return;
        }
        CameraUtils.logDebug("AutoFocusHandler", "autofocus time "
                + (System.currentTimeMillis() - activity.focusStartTime) + "ms");
        // FOCUSING becomes IDLE; a capture started meanwhile keeps its state.
        if (activity.cameraState == 2) {
            activity.cameraState = 1;
            activity.setControlsEnabled(true);
        }
        activity.captureController.onAutoFocus(focused);
    }
}
