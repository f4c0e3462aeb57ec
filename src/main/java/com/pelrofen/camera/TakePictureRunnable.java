package com.pelrofen.camera;

/** The shutter press that came during the previous capture. */
class TakePictureRunnable implements Runnable {
    final CaptureActivity activity;

    TakePictureRunnable(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onShutterPressed();
    }
}
