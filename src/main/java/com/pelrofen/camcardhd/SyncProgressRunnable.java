/*
 * Sets the activity's progress bar. A progress of 100 or more, or below zero, sets the full value
 * 10000. Otherwise a positive static syncProgress is scaled by 100, e.g. 42.5 gives 4250.
 */
package com.pelrofen.camcardhd;

class SyncProgressRunnable implements Runnable {
    final MainActivity activity;
    final float progress;

    SyncProgressRunnable(MainActivity activity, float progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (progress >= 100F || progress < 0.0F) activity.setProgress(10000);
        else {
            if (!activity.syncing && progress > 0) {}
            if (MainActivity.syncProgress > 0) activity.setProgress((int) (MainActivity.syncProgress * 100F));
        }
    }
}
