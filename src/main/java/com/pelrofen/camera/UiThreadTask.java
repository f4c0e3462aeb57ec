package com.pelrofen.camera;

/** Reads the opened camera's parameters and starts the preview while onCreate goes on. */
class UiThreadTask implements Runnable {
    final CaptureActivity activity;

    UiThreadTask(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.readCameraParameters();
        activity.startPreview();
    }
}
