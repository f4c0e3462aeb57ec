/*
 * Runs the capture screen's focus as a small state machine fed by the shutter, snaps, taps and the
 * camera's autofocus result. It never calls the camera itself: it changes state and asks its
 * CaptureListener to start or cancel focus, take the picture, or reapply settings through
 * onSnapshotDone, which reads getFocusAreas, getMeteringAreas and getAeAwbLock.
 * initializeParameters must run once the camera is open and initialize before input counts, since
 * every input method returns early until then. Tapped areas are dropped by a delayed runnable once
 * their focus ends.
 */
package com.pelrofen.camera;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus of the capture screen: focus while the shutter is held, tap to focus on a point of the
 * preview, and a capture that waits for a running focus to finish.
 */
@SuppressWarnings("deprecation")
public class CaptureController {

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    /**
     * A snap that arrives during a focus; the picture is taken when onAutoFocus reports.
     */
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    /**
     * A focus result holds until a cancel, a capture or a stopped preview returns to idle.
     */
    private static final int STATE_SUCCESS = 3;
    private static final int STATE_FAIL = 4;

    // A tapped focus area is dropped three seconds after its focus ends.
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;

    private final CameraPreferences prefs;
    private final String defaultFocusMode;
    /**
     * The handler posts to the looper of the thread that constructs this controller.
     */
    private final Handler handler = new Handler();
    private final Runnable resetTouchFocus = new Runnable() {
        @Override
        public void run() {
            // Clearing the areas alone does not reach the camera; the listener call reapplies the
            // settings without them.
            resetTouchFocus();
            if (listener != null) {
                listener.onSnapshotDone();
            }
        }
    };

    private int state = STATE_IDLE;
    private boolean initialized;
    private boolean focusAreaSupported;
    private boolean meteringAreaSupported;
    /**
     * True when either lock is available; aeAwbLock is the lock state the listener applies.
     */
    private boolean lockAeAwbNeeded;
    private boolean aeAwbLock;
    private boolean mirror;
    private int displayOrientation;
    private List<String> supportedFocusModes;
    private String currentFocusMode;
    /**
     * When set, this mode wins over the stored preference in getFocusMode.
     */
    private String overrideFocusMode;
    private List<Camera.Area> focusAreas;
    private List<Camera.Area> meteringAreas;
    private View focusView;
    private View previewView;
    private CaptureListener listener;
    private SoundPool soundPool;
    private int soundId;

    public CaptureController(CameraPreferences prefs, String defaultFocusMode) {
        this.prefs = prefs;
        this.defaultFocusMode = defaultFocusMode;
    }

    /** Reads what the opened camera supports. */
    public void initializeParameters(Camera.Parameters params) {
        supportedFocusModes = params.getSupportedFocusModes();
        currentFocusMode = params.getFocusMode();
        // Tap to focus needs both focus areas and the auto mode that an autofocus run uses.
        focusAreaSupported = params.getMaxNumFocusAreas() > 0 && supportedFocusModes != null
                && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        meteringAreaSupported = params.getMaxNumMeteringAreas() > 0;
        lockAeAwbNeeded = params.isAutoExposureLockSupported()
                || params.isAutoWhiteBalanceLockSupported();
    }

    public void initialize(View focusView, View previewView, CaptureListener listener,
            boolean mirror, int displayOrientation) {
        this.focusView = focusView;
        this.previewView = previewView;
        this.listener = listener;
        this.mirror = mirror;
        this.displayOrientation = displayOrientation;
        initialized = true;
        // The state is idle here, so the indicator starts hidden.
        updateFocusView();
    }

    public void initializeSound(AssetFileDescriptor fd) {
        releaseSound();
        // Each call replaces the previous pool, whose sound is released first.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        soundId = soundPool.load(fd, 1);
    }

    private void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public void onPause() {
        onPreviewStopped();
        releaseSound();
    }

    public void removeMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isFocusCompleted() {
        return state == STATE_SUCCESS || state == STATE_FAIL;
    }

    /** The shutter is held: lock exposure and white balance and focus. */
    public void onShutterDown() {
        if (!initialized) {
            return;
        }
        // A focus that has already ended is kept until the shutter is let go; in other states a
        // focus starts.
        if (needAutoFocusCall() && state != STATE_SUCCESS && state != STATE_FAIL) {
            lockAeAwb();
            autoFocus();
        }
    }

    /** The shutter is let go without a capture: end the focus and the lock. */
    public void onShutterUp() {
        if (!initialized) {
            return;
        }
        // A pending snap is not cancelled, and unlockAeAwb also keeps the lock then, so the
        // deferred picture uses the locked values.
        if (needAutoFocusCall() && (state == STATE_FOCUSING || state == STATE_SUCCESS
                || state == STATE_FAIL)) {
            cancelAutoFocus();
        }
        unlockAeAwb();
    }

    /** A long press focuses as a held shutter does. */
    public void onLongPress() {
        onShutterDown();
    }

    /** Takes the picture now, or when the running focus ends. */
    public void doSnap() {
        if (!initialized) {
            return;
        }
        // With no focus run to wait for, the picture is taken at once; while a focus runs, it is
        // deferred, and a second snap during that wait does nothing more.
        if (!needAutoFocusCall() || state == STATE_SUCCESS || state == STATE_FAIL
                || state == STATE_IDLE) {
            capture();
        } else if (state == STATE_FOCUSING) {
            state = STATE_FOCUSING_SNAP_ON_FINISH;
        }
    }

    /** The camera's answer to autoFocus(). */
    void onAutoFocus(boolean focused) {
        if (state == STATE_FOCUSING_SNAP_ON_FINISH) {
            state = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusView();
            // The picture is taken whether or not the focus succeeded.
            capture();
        } else if (state == STATE_FOCUSING) {
            state = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusView();
            // The sound plays only on success and only when the stored sound setting is not "off";
            // it is "on" when unset.
            if (focused && soundPool != null && !"off".equals(prefs.getString(
                    "pref_camera_sound_key", "on"))) {
                soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
            }
            // Only a tapped focus has areas, so only it is scheduled to reset three seconds later.
            if (focusAreas != null) {
                handler.postDelayed(resetTouchFocus, RESET_TOUCH_FOCUS_DELAY);
            }
        }
    }

    public void prepareForPreview() {
        handler.removeCallbacks(resetTouchFocus);
        resetTouchFocus();
        // The lock is dropped without calling the listener; the settings applied for the new
        // preview carry it.
        aeAwbLock = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void onPreviewStarted() {
        state = STATE_IDLE;
    }

    public void onPreviewStopped() {
        state = STATE_IDLE;
        resetTouchFocus();
        updateFocusView();
    }

    public boolean getAeAwbLock() {
        return aeAwbLock;
    }

    public List getFocusAreas() {
        return focusAreas;
    }

    public List getMeteringAreas() {
        return meteringAreas;
    }

    /** A scene mode other than auto fixes the focus mode; null gives the choice back. */
    public void overrideFocusMode(String focusMode) {
        overrideFocusMode = focusMode;
    }

    /** The stored focus mode when the camera supports it, else auto, else the camera's. */
    public String getFocusMode() {
        if (overrideFocusMode != null) {
            return overrideFocusMode;
        }
        // For example, a stored "macro" that the camera lacks, on a camera with auto, gives
        // "auto".
        String mode = prefs.getString("pref_camera_focusmode_key", defaultFocusMode);
        if (supportedFocusModes == null) {
            return currentFocusMode;
        }
        if (supportedFocusModes.contains(mode)) {
            return mode;
        }
        return supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                ? Camera.Parameters.FOCUS_MODE_AUTO : currentFocusMode;
    }

    /** Tap to focus: the area around the touched point becomes the focus and metering area. */
    public boolean onTouch(MotionEvent e) {
        // While a snap waits, touches are not consumed; other events are consumed but only the
        // finger lift places an area.
        if (!initialized || state == STATE_FOCUSING_SNAP_ON_FINISH) {
            return false;
        }
        if (e.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Cancelling also clears the areas of an earlier tap.
        if (state == STATE_FOCUSING || state == STATE_SUCCESS || state == STATE_FAIL) {
            cancelAutoFocus();
        }
        Rect area = touchArea(Math.round(e.getX()), Math.round(e.getY()));
        if (focusAreaSupported) {
            focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(new Camera.Area(area, 1));
        }
        if (meteringAreaSupported) {
            meteringAreas = new ArrayList<Camera.Area>();
            // The metering area gets its own Rect, so the two areas share no object.
            meteringAreas.add(new Camera.Area(new Rect(area), 1));
        }
        // The new areas reach the camera before any focus starts.
        listener.onSnapshotDone();
        if (focusAreaSupported) {
            autoFocus();
        } else {
            // Without focus areas only metering changes, and it is reset three seconds later.
            handler.removeCallbacks(resetTouchFocus);
            handler.postDelayed(resetTouchFocus, RESET_TOUCH_FOCUS_DELAY);
        }
        return true;
    }

    /** An area of an eighth of the preview around (x, y), in the camera's -1000..1000 space. */
    private Rect touchArea(int x, int y) {
        int w = previewView.getWidth();
        int h = previewView.getHeight();
        Matrix toView = new Matrix();
        // toView maps camera space to view pixels: mirror, rotate by the display orientation,
        // scale 2000 units to the view size, then move the origin to the centre; its inverse maps
        // the touch back.
        toView.setScale(mirror ? -1 : 1, 1);
        toView.postRotate(displayOrientation);
        toView.postScale(w / 2000f, h / 2000f);
        toView.postTranslate(w / 2f, h / 2f);
        Matrix toCamera = new Matrix();
        toView.invert(toCamera);
        // In a 1080x1920 view, half is 135, so a touch at (540, 960) gives pixels 405..675 by
        // 825..1095, mapped with no mirror or rotation to -250..250 by -141..141.
        int half = Math.max(Math.min(w, h) / 8, 1);
        // Clamping moves a square near an edge inside the view instead of shrinking it.
        RectF rect = new RectF(clamp(x - half, 0, w - 2 * half), clamp(y - half, 0, h - 2 * half),
                0, 0);
        rect.right = rect.left + 2 * half;
        rect.bottom = rect.top + 2 * half;
        toCamera.mapRect(rect);
        // The final clamp keeps rounded corners inside the camera's range.
        return new Rect(clamp(Math.round(rect.left), -1000, 1000),
                clamp(Math.round(rect.top), -1000, 1000),
                clamp(Math.round(rect.right), -1000, 1000),
                clamp(Math.round(rect.bottom), -1000, 1000));
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    private boolean needAutoFocusCall() {
        String mode = getFocusMode();
        // Only auto and macro need an explicit focus run; in other modes the shutter does not
        // focus and doSnap captures at once.
        return Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
    }

    private void autoFocus() {
        listener.onAutoFocusStarted();
        state = STATE_FOCUSING;
        // A pending reset is cancelled so tapped areas stay while the focus runs.
        handler.removeCallbacks(resetTouchFocus);
        updateFocusView();
    }

    private void cancelAutoFocus() {
        resetTouchFocus();
        listener.onAutoFocusCancelled();
        state = STATE_IDLE;
        updateFocusView();
        handler.removeCallbacks(resetTouchFocus);
    }

    private void capture() {
        if (listener.takePicture()) {
            // When the camera cannot take the picture, the state stays as it was, so a later
            // doSnap can try again.
            state = STATE_IDLE;
            handler.removeCallbacks(resetTouchFocus);
        }
    }

    private void lockAeAwb() {
        if (lockAeAwbNeeded && !aeAwbLock) {
            aeAwbLock = true;
            // The lock is requested once per press; the listener then applies it.
            listener.onSnapshotDone();
        }
    }

    private void unlockAeAwb() {
        if (lockAeAwbNeeded && aeAwbLock && state != STATE_FOCUSING_SNAP_ON_FINISH) {
            aeAwbLock = false;
            listener.onSnapshotDone();
        }
    }

    private void resetTouchFocus() {
        focusAreas = null;
        meteringAreas = null;
    }

    /** The indicator shows while a focus runs or has ended. */
    private void updateFocusView() {
        if (focusView != null) {
            // The indicator is hidden only when idle, and marked selected only after a successful
            // focus.
            focusView.setVisibility(state == STATE_IDLE ? View.INVISIBLE : View.VISIBLE);
            focusView.setSelected(state == STATE_SUCCESS);
        }
    }
}
