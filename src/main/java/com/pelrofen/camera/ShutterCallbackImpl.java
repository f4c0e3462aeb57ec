/*
 * Stores shutterTime when the shutter callback fires and logs its lag since captureTime. The raw
 * and postview callbacks measure their delays from this time.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
class ShutterCallbackImpl implements Camera.ShutterCallback {
    final CaptureActivity activity;

    ShutterCallbackImpl(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShutter() {
        activity.shutterTime = System.currentTimeMillis();
        CameraUtils.logDebug("ShutterCallbackImpl", "shutter lag "
                + (activity.shutterTime - activity.captureTime) + "ms");
    }
}
