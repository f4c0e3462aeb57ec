/*
 * Receives upload events from EurekaClient.uploadFile during a folder sync. Each finished transfer
 * moves FolderSync's shared static progress forward by step, caps it at maxProgress and reports
 * the status. Start and progress events are only logged.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloud.ProgressListener;

final class ConnectionCallback implements ProgressListener {
	final SyncStatus result;
	final SyncListener2 listener;

	ConnectionCallback(final SyncStatus r, final SyncListener2 l) {
		result = r;
		listener = l;
	}

	@Override
	public void onFinish() {
		EurekaClient.logDebug("onComplete");
		// Example: progress 50, step 4 and maxProgress 52 give 54, which is clamped to 52.
		FolderSync.progress += FolderSync.step;
		if (FolderSync.progress > FolderSync.maxProgress) {
			FolderSync.progress = FolderSync.maxProgress;
		}
		result.setProgress(FolderSync.progress);
		listener.onStateChanged(result);
	}

	@Override
	public void onStart() {
		EurekaClient.logDebug("onConnect");
	}

	@Override
	public void onProgress(final int total, final long block, final long size) {
		EurekaClient.logDebug("onProgress " + total + "(" + block + "/" + size + ")");
	}
}
