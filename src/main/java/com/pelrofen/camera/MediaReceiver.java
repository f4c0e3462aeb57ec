package com.pelrofen.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The storage was mounted, removed or scanned: count the free picture space again. */
class MediaReceiver extends BroadcastReceiver {
    final CaptureActivity activity;

    MediaReceiver(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.updateStorageSpace();
    }
}
