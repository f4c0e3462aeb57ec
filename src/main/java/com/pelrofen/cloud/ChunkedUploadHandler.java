/*
 * Sends a run of change records as one chunked POST body, then reads the result from response
 * headers. prepareRequest writes a version line, then each record's stream from startIndex on, and
 * stops on cancellation or once the running total passes 1 MB. It passes the index of the first
 * unsent record to uploadCallback.setTotal, so a later request can resume there. handleResponse
 * stores the extended error code, then the revision on 200 or the uploaded length on 202.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

final class ChunkedUploadHandler extends ResponseHandler {

	final Vector uploadItems;
	final int startIndex;
	final ProgressListener progressListener;
	final TransferState uploadCallback;

	ChunkedUploadHandler(int startIndex, Vector uploadItems,
			TransferState uploadCallback, ProgressListener progressListener) {
		this.startIndex = startIndex;
		this.uploadItems = uploadItems;
		this.uploadCallback = uploadCallback;
		this.progressListener = progressListener;
	}

	public void prepareRequest(HttpConnection conn) throws IOException {
		EurekaClient.logDebug("begin pose");
		conn.setDoOutput(true);
		conn.setMethod("POST");
		conn.setHeader("transfer-encoding", "chunked");
		conn.setChunkedStreamingMode(10240);
		conn.setHeader("Content-Encoding", "gzip");

		OutputStream os = conn.openOutputStream(true);
		os.write(("Version " + EurekaClient.version).getBytes());
		// CR and LF end the version line before any record bytes.
		os.write(13);
		os.write(10);

		byte[] buf = new byte[10240];
		InputStream uploadStream = null;
		int total = 0;
		int startPos = startIndex;
		for (; startPos < uploadItems.size(); startPos++) {
			if (EurekaClient.isCancelled()) {
				// Breaks without advancing startPos, so setTotal receives the index of the record
				// that was not sent.
				uploadCallback.setRetries(-1001);
				break;
			}
			ChangeRecord record = (ChangeRecord) uploadItems.get(startPos);
			EurekaClient.logDebug("uploading(" + startPos + "): " + record);
			uploadStream = record.openStream();
			int sent = 0;
			long length = record.getLocalSize();
			try {

			while ((sent = uploadStream.read(buf)) != -1) {
				os.write(buf, 0, sent);
				total += sent;
				if (progressListener != null) {
					progressListener.onProgress(0, total, length);
				}
			}
			os.flush();
			} finally {
				uploadStream.close();
			}

			// stop after about 1 MB; the remaining items go in a later request
			if (total > 1048576) {
				// Needed because break skips the loop increment: with 600 KB records from index 0,
				// total is 1228800 after record 1, so setTotal gets 2.
				startPos++;
				break;
			}
		}

		os.close();
		uploadCallback.setTotal(startPos);
		EurekaClient.logDebug("post over");
	}

	void handleResponse(HttpConnection conn, int code) {
		// Defaults to 0 when the header is absent, and is stored whatever the status code.
		int errorCode = conn.getIntHeader("X-IS-Error-Code-Ext", 0);
		uploadCallback.setRetries(errorCode);
		if (code == 200) {
			int revision = conn.getIntHeader("X-IS-Revision", -1);
			uploadCallback.setCode(revision);
		} else if (code == 202) {
			long size = conn.getIntHeader("X-IS-Uploaded-Length", 0);
			uploadCallback.setBytes(size);
		}
	}
}
