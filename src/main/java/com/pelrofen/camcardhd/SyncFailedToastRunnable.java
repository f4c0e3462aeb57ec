/*
 * Posted for failure code -303. It shows the common sync-failed text as a short toast with gravity
 * 53 (TOP|RIGHT), 64 px in and one action bar height down.
 */
package com.pelrofen.camcardhd;

import android.widget.Toast;

class SyncFailedToastRunnable implements Runnable {
    final SyncProgressListener parent;

    SyncFailedToastRunnable(SyncProgressListener syncprogresslistener) {
        parent = syncprogresslistener;
    }

    public void run() {
        Toast toast = Toast.makeText(parent.activity.getBaseContext(), R.string.c_common_sync_failed, 0);
        toast.setGravity(53, 64, parent.activity.actionBar.getHeight());
        toast.show();
    }
}
