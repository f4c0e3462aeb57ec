/*
 * Receives progress callbacks; onProgress takes a step number plus total and current counts.
 */
package com.pelrofen.cloud;

public interface ProgressListener
{
	public void onStart();

	public void onProgress(int step, long total, long current);

	public void onFinish();
}
