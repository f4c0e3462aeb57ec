/*
 * Mutable outcome of one folder sync pass that FolderSync and its callbacks fill in. It holds
 * progress percent, a result code (200 by default), a wait time (-1 until set), an error message,
 * revisions and counts for each kind of transfer. Weight and base map this pass's progress into
 * the range of a sync over several folders.
 */
package com.pelrofen.sync;

public class SyncStatus {
	String errorMessage;
	int remoteVersion;
	private float progress;
	float weightBase = 0;
	float weight = 100;
	int code;
	long waitTime;
	public int uploadCount;
	public int downloadCount;
	public int updateCount;
	public int deleteCount;
	public int uploadUpdateCount;
	public int uploadDeleteCount;
	int localVersion;
	String folder;

	public SyncStatus() {
		progress = 0;
		code = 200;
		waitTime = -1;
	}

	public SyncStatus(final String name) {
		this();
		this.folder = name;
	}

	public String getFolder() {
		return folder;
	}

	public void setProgress(final float progress2) {
		this.progress = progress2;
	}

	public void setCode(final int code) {
		this.code = code;
	}

	public void setWaitTime(final long time) {
		this.waitTime = time;
	}

	void setErrorMessage(final String msg) {
		this.errorMessage = msg;
	}

	/**
	 * percentage of progress
	 */
	public float getProgress() {
		return progress;
	}

	public void addProgress(final float progress2) {
		this.progress += progress2;
	}

	public void setRemoteVersion(final int ver) {
		this.remoteVersion = ver;
	}

	public int getCode() {
		return code;
	}

	public void setLocalVersion(final int rev) {
		this.localVersion = rev;
	}

	public int getLocalVersion() {
		return localVersion;
	}

	/**
	 * This is true only when a message was set; a code set on its own, such as -303, does not
	 * count.
	 */
	public boolean hasError() {
		return errorMessage != null;
	}

	public long getWaitTime() {
		return waitTime;
	}

	/**
	 * Places this pass within a sync of several folders: its progress covers weight percent of
	 * the whole, starting at base.
	 */
	public void setWeight(final float base, final float weight) {
		this.weightBase = base;
		this.weight = weight;
	}

	/**
	 * Progress of the whole sync, in percent.
	 */
	public float getWeightedProgress() {
		// Example: base 50, weight 25 and progress 40 give 50 + 40 * 25 / 100 = 60.
		return weightBase + progress * weight / 100;
	}
}
