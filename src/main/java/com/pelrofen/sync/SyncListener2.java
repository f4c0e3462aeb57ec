package com.pelrofen.sync;

import com.pelrofen.cloud.ChangeRecord;

/**
 * The same SyncStatus instance is passed on every progress update of a pass.
 */
public interface SyncListener2 {
	public void onStateChanged(final SyncStatus state);

	/**
	 * called when a local data is synced to server.
	 */
	public void onItemSynced(final ChangeRecord item, final int code);
}
