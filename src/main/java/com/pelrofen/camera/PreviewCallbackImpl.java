/*
 * Passes each preview frame to the activity's handleFrame, together with the preview size taken
 * from the camera's current parameters.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

/** Hands each preview frame, with its size, to the subclass. */
@SuppressWarnings("deprecation")
class PreviewCallbackImpl implements Camera.PreviewCallback {
    final CaptureActivity activity;

    PreviewCallbackImpl(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped after a pause and until FocusRunnable sets previewCallbackRequested.
        if (activity.paused || !activity.previewCallbackRequested || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        activity.handleFrame(data, size.width, size.height, activity.getSelf());
    }
}
