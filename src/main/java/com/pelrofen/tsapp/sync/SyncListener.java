/*
 * Callbacks a sync client receives: failure with a status, completion with a status, or an error
 * count.
 */
package com.pelrofen.tsapp.sync;

import com.pelrofen.sync.SyncStatus;

public interface SyncListener {
    void onSyncFailure(SyncStatus reason);

    void onSyncComplete(SyncStatus status);

    void onSyncError(int errorCount);
}
