package com.pelrofen.camera;

import android.hardware.Camera;

import com.pelrofen.camcardhd.R;

/** The camera service died: the capture screen cannot go on. */
@SuppressWarnings("deprecation")
class CameraErrorCallback implements Camera.ErrorCallback {
    final CaptureActivity activity;

    CameraErrorCallback(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int error, Camera camera) {
        CameraUtils.logError("CameraErrorCallback", "Got camera error callback. error=" + error);
        if (error == Camera.CAMERA_ERROR_SERVER_DIED && !activity.isFinishing()) {
            CameraUtils.showErrorAndFinish(activity, R.string.camera_error);
        }
    }
}
