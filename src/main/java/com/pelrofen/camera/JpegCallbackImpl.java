package com.pelrofen.camera;

import android.hardware.Camera;

/**
 * The postview image, which comes between the shutter and the picture (takePicture's third
 * callback); only its time is logged.
 */
@SuppressWarnings("deprecation")
class JpegCallbackImpl implements Camera.PictureCallback {
    final CaptureActivity activity;

    JpegCallbackImpl(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        CameraUtils.logDebug("JpegCallbackImpl", "shutter to postview "
                + (System.currentTimeMillis() - activity.shutterTime) + "ms");
    }
}
