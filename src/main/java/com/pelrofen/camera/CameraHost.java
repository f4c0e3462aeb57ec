package com.pelrofen.camera;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * What the capture screen offers to its subclasses, their tasks and dialogs, and to the indicator
 * controls that change the camera settings.
 */
public interface CameraHost {

    Context getContext();

    /** Starts the intent, then finishes the capture screen when finish is true. */
    void startIntent(Intent intent, boolean finish);

    /** Sets the result and finishes the capture screen. */
    void finishWithResult(Intent intent, int resultCode);

    /** Enables the controls and starts the preview again, e.g. for a recapture. */
    void onResumeCamera();

    /** Adds a view over the preview. */
    void addOverlayView(View v, ViewGroup.LayoutParams params);

    void removeView(View v);

    /** Stops delivering preview frames. */
    void onPreviewCallbackStopped();

    /** Delivers preview frames again after the delay. */
    void postFocusDelay(long delayMillis);

    /** A setting was changed in the indicator controls. */
    void onSettingsChanged();

    /** The user asked to restore the default settings. */
    void onSettingsReset();
}
