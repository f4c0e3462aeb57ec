package com.pelrofen.tsapp.sync;

/**
 * Shows a sync state on the settings screen: the spinning icon while a sync runs, and the
 * progress or, outside 0..100, the last sync time in the summary.
 */
class SyncRunnable implements Runnable {
    final SyncResultListener owner;
    final boolean active;
    final int progress;

    SyncRunnable(SyncResultListener owner, boolean active, int progress){
        this.owner = owner;
        this.active = active;
        this.progress = progress;
    }

    @Override
    public void run() {
        owner.fragment.syncPreference.setActive(active);
        owner.fragment.updateSyncProgress(progress);
    }
}
