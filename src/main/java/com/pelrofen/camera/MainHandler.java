package com.pelrofen.camera;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

/** The capture screen's delayed steps; the message codes are CaptureActivity's. */
class MainHandler extends Handler {
    final CaptureActivity activity;

    MainHandler(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2: // FIRST_TIME_INIT
            activity.initCameraUi();
            break;
        case 3: // CLEAR_SCREEN_DELAY
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            break;
        case 4: // APPLY_PREFERENCE_RUNNABLE: retry the pending parameter updates
            activity.requestParamUpdate(0);
            break;
        default: // IMAGE_SAVE and POP_TAP_TO_FOCUS_PROMPT have nothing to do here
            activity.noop();
            break;
        }
    }
}
