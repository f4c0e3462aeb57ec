/*
 * Copies the response body into the caller's OutputStream in 1 KB reads and reports progress with
 * kind 1 after each read. Both streams are closed whether the copy ends or fails. An IOException
 * is printed, both streams are closed, and it is then rethrown as a TianshuException with code
 * -100.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelrofen.e.error.TianshuException;

final class FileDownloadHandler2 extends ResponseHandler {

	final OutputStream os;
	final ProgressListener progressListener;

	FileDownloadHandler2(ProgressListener progressListener, OutputStream os) {
		this.progressListener = progressListener;
		this.os = os;
	}

	public void handleResponse(HttpConnection conn, int code) {
		InputStream is = null;
		try {
			if (progressListener != null)
				progressListener.onProgress(1, 0L, 0L);

			// 0 when the header is absent, so progress is then reported against a length of 0.
			int contentLength = conn.getIntHeader("Content-Length", 0);
			EurekaClient.logError("will download file " + contentLength
					+ "bytes.");

			is = conn.openInputStream();
			byte[] b = new byte[1024];
			int numRead = 0;
			int total = 0;
			while ((numRead = is.read(b)) != -1) {
				os.write(b, 0, numRead);
				total += numRead;
				if (progressListener != null) {
					progressListener.onProgress(1, total, contentLength);
				}
			}

			/* close the stream */
			is.close();
			// The caller's stream is closed here. After an IOException both streams are closed below
			// and the request fails.
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
			try {
				os.close();
			} catch (IOException ignored) {
			}
			// Wraps the original exception, so the cause stays reachable from the unchecked
			// TianshuException.
			throw new TianshuException(-100, e.getMessage(), e);
		}
	}
}
