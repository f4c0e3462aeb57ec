/*
 * Forwards the zoom listener registration and the smooth-zoom start and stop to the Camera that is
 * passed in.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class SmoothZoomHelper {

    public static void setZoomChangeListener(Camera camera, Camera.OnZoomChangeListener listener) {
        camera.setZoomChangeListener(listener);
    }

    public static void startSmoothZoom(Camera camera, int value) {
        camera.startSmoothZoom(value);
    }

    public static void stopSmoothZoom(Camera camera) {
        camera.stopSmoothZoom();
    }
}
