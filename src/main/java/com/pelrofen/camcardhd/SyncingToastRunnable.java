/*
 * Shows the syncing text as a short toast with gravity 53 (TOP|RIGHT), 64 px from the right edge
 * and one action bar height down.
 */
package com.pelrofen.camcardhd;

import android.widget.Toast;

class SyncingToastRunnable implements Runnable {
    final SyncProgressListener parent;

    SyncingToastRunnable(SyncProgressListener syncprogresslistener) {
        parent = syncprogresslistener;
    }

    public void run() {
        Toast toast = Toast.makeText(parent.activity.getBaseContext(), R.string.a_main_msg_syncing, 0);
        toast.setGravity(53, 64, parent.activity.actionBar.getHeight());
        toast.show();
    }
}
