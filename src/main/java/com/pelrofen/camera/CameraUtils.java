package com.pelrofen.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

/**
 * Static helpers of the capture screen: display rotation, window, camera opening, preview size,
 * logging.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    private static final double ASPECT_TOLERANCE = 0.05;

    private static float density = 1f;

    public static void initialize(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The display rotation in degrees: 0, 90, 180 or 270. */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        default:
            return 0;
        }
    }

    /** The clockwise turn of the preview for a display rotated by degrees. */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's preview is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** The capture screen is full screen. */
    public static void initWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Follows the system brightness unless the system adjusts it automatically. */
    public static void initScreenBrightness(Window window, ContentResolver resolver) {
        int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightness / 255f;
            window.setAttributes(lp);
        }
    }

    /** Shows the message; its button finishes the activity. */
    public static void showErrorAndFinish(final Activity activity, int msgId) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msgId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static Camera openCamera(Activity activity, int cameraId)
            throws CameraHardwareException, CameraConnectException {
        return CameraManager.instance().open(cameraId);
    }

    /**
     * The size whose aspect ratio is within 0.05 of targetRatio and whose height is nearest the
     * shorter side of the screen; without such a size, the one whose height is nearest.
     */
    public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> sizes,
            double targetRatio) {
        if (sizes == null) {
            return null;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int targetHeight = Math.min(dm.widthPixels, dm.heightPixels);
        if (targetHeight <= 0) {
            targetHeight = (int) (480 * density);
        }
        Camera.Size optimal = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimal = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        if (optimal == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimal = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimal;
    }

    /**
     * Sets the JPEG rotation so the picture stands as the device was held; an unknown device
     * orientation (-1) gives the sensor's own orientation.
     */
    public static void setRotationParameter(Camera.Parameters params, int cameraId, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = info.orientation;
        if (orientation != -1) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation - orientation + 360) % 360;
            } else {
                rotation = (info.orientation + orientation) % 360;
            }
        }
        params.setRotation(rotation);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
