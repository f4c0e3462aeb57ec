/*
 * Thin static forwarders, each calling the Camera.Parameters method of the same name on the object
 * passed in. The setters only change that Parameters object; the camera sees the new values once
 * the object is handed back through Camera.setParameters. The getters let callers check support
 * and ranges before setting anything.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera.Parameters calls of the capture screen.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class ParameterUtils {

    public static boolean isZoomSupported(Camera.Parameters p) {
        return p.isZoomSupported();
    }

    public static int getMaxZoom(Camera.Parameters p) {
        return p.getMaxZoom();
    }

    public static int getZoom(Camera.Parameters p) {
        return p.getZoom();
    }

    // The zoom index runs from 0 to getMaxZoom.
    public static void setZoom(Camera.Parameters p, int value) {
        p.setZoom(value);
    }

    // A maximum of 0 means the camera takes no focus areas.
    public static int getMaxNumFocusAreas(Camera.Parameters p) {
        return p.getMaxNumFocusAreas();
    }

    public static int getMaxNumMeteringAreas(Camera.Parameters p) {
        return p.getMaxNumMeteringAreas();
    }

    public static boolean isAutoExposureLockSupported(Camera.Parameters p) {
        return p.isAutoExposureLockSupported();
    }

    public static boolean isAutoWhiteBalanceLockSupported(Camera.Parameters p) {
        return p.isAutoWhiteBalanceLockSupported();
    }

    public static void setAutoExposureLock(Camera.Parameters p, boolean lock) {
        p.setAutoExposureLock(lock);
    }

    public static void setAutoWhiteBalanceLock(Camera.Parameters p, boolean lock) {
        p.setAutoWhiteBalanceLock(lock);
    }

    // The list is raw and passed on unchecked, so its elements must be Camera.Area objects.
    public static void setFocusAreas(Camera.Parameters p, List areas) {
        p.setFocusAreas(areas);
    }

    public static void setMeteringAreas(Camera.Parameters p, List areas) {
        p.setMeteringAreas(areas);
    }

    public static int getMaxExposureCompensation(Camera.Parameters p) {
        return p.getMaxExposureCompensation();
    }

    public static int getMinExposureCompensation(Camera.Parameters p) {
        return p.getMinExposureCompensation();
    }

    // The value must lie between getMinExposureCompensation and getMaxExposureCompensation.
    public static void setExposureCompensation(Camera.Parameters p, int value) {
        p.setExposureCompensation(value);
    }
}
