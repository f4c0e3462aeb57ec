/*
 * A SyncListener2 that ignores every event; syncFolder uses it when given null.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.ChangeRecord;

final class NullListener implements SyncListener2 {
	@Override
	public void onItemSynced(final ChangeRecord item, final int status) {
	}

	@Override
	public void onStateChanged(final SyncStatus state) {
	}
}
