package com.pelrofen.camera;

import android.hardware.Camera;

/** The postview image is only logged, then handed to next when one is given. */
@SuppressWarnings("deprecation")
class PostviewCallback implements Camera.PictureCallback {
    final CaptureActivity activity;
    final Camera.PictureCallback next;

    PostviewCallback(CaptureActivity activity, Camera.PictureCallback next) {
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        CameraUtils.logDebug("PostviewCallback", "shutter to postview "
                + (System.currentTimeMillis() - activity.shutterTime) + "ms");
        if (next != null) {
            next.onPictureTaken(data, camera);
        }
    }
}
