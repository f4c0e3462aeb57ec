/*
 * Receives sync callbacks for MainActivity, forwards progress to onSyncProgress, and posts toasts
 * to the UI thread. onSyncError and onSyncFailure clear activity.syncing. onSyncError also sets
 * two one-shot flags that onSyncComplete consumes, so each of its toasts appears at most once per
 * onSyncError.
 */
package com.pelrofen.camcardhd;

import android.content.Context;

import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.tsapp.sync.SyncListener;
import com.pelrofen.sync.SyncStatus;

class SyncProgressListener implements SyncListener {
    final MainActivity activity;

    boolean hasShownStart;
    boolean hasShownSyncing;
    long lastSyncTime;

    SyncProgressListener(MainActivity activity) {
        this.activity = activity;
        lastSyncTime = 0L;
        hasShownStart = false;
        hasShownSyncing = false;
    }

    public void onSyncError(int code) {
        activity.syncing = false;
        activity.onSyncProgress(-1F, null);
        // lastSyncTime holds the free sd-card byte count taken here; onSyncComplete compares it
        // with the weighted progress.
        lastSyncTime = CardUtils.getFreeSdCardBytes();
        hasShownStart = true;
        hasShownSyncing = true;
    }

    public void onSyncFailure(SyncStatus result) {
        activity.syncing = false;
        activity.onSyncProgress(101F, result);
        int code = result.getCode();
        // Codes -101, -102, -103 and -105 show the network toast, -104 the database-full toast,
        // 200 the logging toast, 206 and -302 the email and password mismatch notice, and -303 the
        // failed toast. Any other code shows nothing.
        switch (code) {
            default:
                break;
            case -103:
            case -102:
            case -101:
            case -105:
                activity.runOnUiThread(new NetworkErrorToastRunnable(this));
                break;
            case -104:
                activity.runOnUiThread(new DbFullToastRunnable(this));
                break;
            case 200:
                activity.runOnUiThread(new SyncErrorToastRunnable(this, result));
                break;
            case 206:
            case -302:
                CamCardHDApplication.notifyEmailPwdNoMatch((Context) activity);
                break;
            case -303:
                activity.runOnUiThread(new SyncFailedToastRunnable(this));
                break;
        }
        // The shared static progress is reset to -1 after every failure, whatever the code.
        MainActivity.syncProgress = -1.0F;
    }

    public void onSyncComplete(SyncStatus result) {
        if (hasShownStart && result.getWeightedProgress() > lastSyncTime) {
            activity.runOnUiThread(new SdcardFullToastRunnable(this));
            hasShownStart = false;
        }
        float progress = result.getProgress();
        if (hasShownSyncing && progress > 0) {
            activity.runOnUiThread(new SyncingToastRunnable(this));
            hasShownSyncing = false;
        }
        activity.onSyncProgress(progress, result);
    }
}
