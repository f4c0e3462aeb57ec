package com.pelrofen.camera;

import android.hardware.Camera;

/**
 * Holds the one open camera of the application.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    private static final CameraManager INSTANCE = new CameraManager();

    private Camera camera;

    public static CameraManager instance() {
        return INSTANCE;
    }

    /** Releases any camera still open, then opens the camera with this id. */
    synchronized Camera open(int cameraId) throws CameraHardwareException, CameraConnectException {
        release();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new CameraConnectException(e);
        }
        if (camera == null) {
            throw new CameraHardwareException(new RuntimeException("no camera " + cameraId));
        }
        return camera;
    }

    public Camera.CameraInfo[] getCameraInfo() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo[] info = new Camera.CameraInfo[count];
        for (int i = 0; i < count; i++) {
            info[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info[i]);
        }
        return info;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
