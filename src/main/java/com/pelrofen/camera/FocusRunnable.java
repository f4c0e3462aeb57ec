package com.pelrofen.camera;

/** Delivers preview frames again, while the preview runs and no picture is being taken. */
class FocusRunnable implements Runnable {
    final CaptureActivity activity;

    FocusRunnable(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // cameraState 1 and 2 are IDLE and FOCUSING
        if (activity.paused || activity.camera == null
                || (activity.cameraState != 1 && activity.cameraState != 2)) {
            return;
        }
        activity.previewCallbackRequested = true;
        activity.camera.setPreviewCallback(activity.previewCallback);
    }
}
