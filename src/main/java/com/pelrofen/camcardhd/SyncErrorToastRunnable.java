/*
 * Posted by SyncProgressListener when a sync fails with code 200. It shows the sync-complete text
 * as a short top-right toast (gravity 53, 64 px in, one action bar height down) and then logs the
 * code under the MainActivity tag.
 */
package com.pelrofen.camcardhd;

import android.widget.Toast;

import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.sync.SyncStatus;

class SyncErrorToastRunnable implements Runnable {
    final SyncProgressListener parent;
    final SyncStatus result;

    SyncErrorToastRunnable(SyncProgressListener syncprogresslistener, SyncStatus syncstatus) {
        parent = syncprogresslistener;
        result = syncstatus;
    }

    public void run() {
        android.widget.Toast toast = Toast.makeText(parent.activity.getBaseContext(), R.string.c_ts_sync_complete, 0);
        toast.setGravity(53, 64, parent.activity.actionBar.getHeight());
        toast.show();
        // For a status code of 200, this logs "sync error code 200".
        CardUtils.logError("MainActivity", (new StringBuilder()).append("sync error code ").append(result.getCode()).toString());
    }
}
