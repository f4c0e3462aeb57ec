package com.pelrofen.tsapp.sync;

/**
 * onSyncError can receive the service's sync state value rather than a count.
 */
public interface SyncListener {
    void onSyncFailure(SyncStatus reason);

    void onSyncComplete(SyncStatus status);

    void onSyncError(int errorCount);
}
