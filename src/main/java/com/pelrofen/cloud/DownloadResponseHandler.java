/*
 * Calls onStart, then hands the body and its Content-Length (-1 when absent) to
 * EurekaClient.parseDownloadStream.
 */
package com.pelrofen.cloud;

import java.io.IOException;

/**
 * Passes the response body to the download parser and stores a positive
 * result value.
 */
final class DownloadResponseHandler extends ResponseHandler {

	final ChunkReceiver uploadSink;
	final ProgressListener progressListener;
	final int[] resultLength;

	DownloadResponseHandler(ProgressListener progressListener,
			ChunkReceiver uploadSink, int[] resultLength) {
		this.progressListener = progressListener;
		this.uploadSink = uploadSink;
		this.resultLength = resultLength;
	}

	public void handleResponse(HttpConnection conn, int code) {
		if (progressListener != null)
			progressListener.onStart();

		try {
			int expectedBytes = conn.getIntHeader("Content-Length", -1);
			int resultValue = EurekaClient.parseDownloadStream(conn
					.openInputStream(), expectedBytes, uploadSink,
					progressListener);
			// resultLength is a one-slot array the caller reads; it is left unchanged on a zero or
			// negative result or an IOException.
			if (resultValue > 0) {
				resultLength[0] = resultValue;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
