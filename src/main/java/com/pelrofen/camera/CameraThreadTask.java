package com.pelrofen.camera;

/** Opens the camera while onCreate sets up the layout; a failure sets one of the error flags. */
class CameraThreadTask implements Runnable {
    final CaptureActivity activity;

    CameraThreadTask(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.camera = CameraUtils.openCamera(activity, activity.facingMode);
        } catch (CameraHardwareException e) {
            CameraUtils.logError("CameraThreadTask", "openCamera", e);
            activity.cameraError = true;
        } catch (CameraConnectException e) {
            CameraUtils.logError("CameraThreadTask", "openCamera", e);
            activity.cameraConnectFailed = true;
        }
    }
}
