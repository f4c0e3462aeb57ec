package com.pelrofen.camera;

/**
 * Focus steps that CaptureController asks the capture screen to run on the camera.
 */
public interface FocusListener {

    void onAutoFocusStarted();

    void onAutoFocusCancelled();
}
