package com.pelrofen.camera;

/** The camera service refused the connection, e.g. another application holds the camera. */
public class CameraConnectException extends Exception {

    public CameraConnectException(Throwable cause) {
        super(cause);
    }
}
