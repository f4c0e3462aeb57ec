/*
 * Takes the time when the raw-picture callback arrives, stores it in pendingTime, and logs how
 * long after the shutter callback's shutterTime it came.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
class RawCallbackImpl implements Camera.PictureCallback {
    final CaptureActivity activity;

    RawCallbackImpl(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        activity.pendingTime = System.currentTimeMillis();
        CameraUtils.logDebug("RawCallbackImpl", "shutter to raw picture "
                + (activity.pendingTime - activity.shutterTime) + "ms");
    }
}
