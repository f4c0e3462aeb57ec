/*
 * prepareRequest posts the given body when one is supplied. handleResponse reads the update and
 * notification headers and passes them to the ServerResult listener.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class UpdateNotifyHandler extends ResponseHandler {

	final InputStream body;
	final ServerResult listener;

	UpdateNotifyHandler(InputStream body, ServerResult listener) {
		this.body = body;
		this.listener = listener;
	}

	void prepareRequest(HttpConnection conn) throws IOException {
		// With a null body the request is left unchanged: no output, no method and no headers are
		// set here.
		if (body != null) {
			conn.setDoOutput(true);
			conn.setMethod("POST");
			conn.setHeader("Content-Encoding", "gzip");

			OutputStream os = conn.openOutputStream(false);
			byte[] buf = new byte[10240];
			int sent = 0;
			// The bytes are copied unchanged and no compression happens here, so the stream must
			// already match the gzip header.
			InputStream gzipStream = body;
			try {
				while ((sent = gzipStream.read(buf)) != -1) {
					os.write(buf, 0, sent);
				}
				os.flush();
			} finally {
				try {
					os.close();
				} finally {
					// The nested finally closes the body even if closing the output throws.
					gzipStream.close();
				}
			}
		}
	}

	public void handleResponse(HttpConnection conn, int code) {
		String updateUrl = conn.getHeader("X-IS-Update-URL");
		int importance = conn.getIntHeader("X-IS-Importance", -1);
		String updateNote = conn.getHeader("X-IS-Update-Note");
		String webVersion = conn.getHeader("X-IS-Update-Version");
		// A literal "N/A" in the URL, note or version header becomes null; importance is -1 when
		// absent.
		listener.setResult("N/A".equals(updateUrl) ? null
				: updateUrl, importance,
				"N/A".equals(updateNote) ? null
						: updateNote, "N/A"
						.equals(webVersion) ? null : webVersion);
		String notificationVal = conn.getHeader("X-IS-Notification");
		// -1 when the header is absent; the notification text is passed on as it is, including
		// null.
		int notificationNum = conn.getIntHeader("X-IS-Notification-Num", -1);
		listener.setPathAndVersion(notificationVal, notificationNum);
	}
}
