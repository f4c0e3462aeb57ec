/*
 * Shows the sdcard_not_enough text as a short toast with gravity 53 (TOP|RIGHT), 64 px from the
 * right edge and one action bar height down.
 */
package com.pelrofen.camcardhd;

import android.widget.Toast;

class SdcardFullToastRunnable implements Runnable {
    final SyncProgressListener parent;

    SdcardFullToastRunnable(SyncProgressListener syncprogresslistener) {
        parent = syncprogresslistener;
    }

    public void run() {
        android.widget.Toast toast = Toast.makeText(parent.activity.getBaseContext(), R.string.sdcard_not_enough, 0);
        toast.setGravity(53, 64, parent.activity.actionBar.getHeight());
        toast.show();
    }
}
