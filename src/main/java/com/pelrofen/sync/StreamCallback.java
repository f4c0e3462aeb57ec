/*
 * Applies each change streamed by a batch update. It records the revision in the status so
 * FolderSync can check that the batch advanced, and it moves the shared progress by
 * FolderSync.step, capped at baseProgress. It then calls the adapter by action (1 add, 2 delete, 3
 * update; other actions are ignored) and stores the revision as the base version.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.ChunkReceiver;

import java.io.IOException;
import java.io.InputStream;

final class StreamCallback implements ChunkReceiver {
	final SyncStatus result;
	final float baseProgress;
	final SyncListener2 listener;
	final SyncAdapter folderStore;
	final String folder;

	StreamCallback(final SyncStatus r, final float base, final SyncListener2 l, final SyncAdapter f, final String folder) {
		this.result = r;
		this.baseProgress = base;
		this.listener = l;
		this.folderStore = f;
		this.folder = folder;
	}

	@Override
	public void onChunk(final String path, final int rev, final int action, final long size, final long mtime, final InputStream input) throws IOException {
		result.setLocalVersion(rev);
		FolderSync.progress += FolderSync.step;
		if (FolderSync.progress > baseProgress) {
			FolderSync.progress = baseProgress;
		}
		result.setProgress(FolderSync.progress);
		listener.onStateChanged(result);
		switch (action) {
			case 1:
				folderStore.addFile(folder, path, rev, input, size, mtime);
				result.downloadCount++;
				break;
			case 2:
				folderStore.deleteFile(folder, path, rev, mtime);
				result.deleteCount++;
				break;
			case 3:
				folderStore.updateFile(folder, path, rev, input, size, mtime);
				result.updateCount++;
				break;
			default:
				break;
		}
		// Saving the revision after each chunk keeps the changes already applied if a later chunk
		// fails.
		folderStore.setBaseVersion(rev);
	}
}
