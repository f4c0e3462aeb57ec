package com.pelrofen.camera;

/**
 * Capture steps that CaptureController asks the capture screen to run on the camera.
 */
public interface CaptureListener extends FocusListener {

    /** Takes the picture; false when the camera cannot take one now. */
    boolean takePicture();

    /** Applies the focus and metering areas and the AE/AWB lock to the camera. */
    void onSnapshotDone();
}
