package com.pelrofen.cloud;

/**
 * Appends the upload token header of the response to a buffer.
 */
final class UploadTokenHandler extends ResponseHandler {

	final StringBuffer tokenBuffer;

	UploadTokenHandler(StringBuffer buffer) {
		tokenBuffer = buffer;
	}

	public void handleResponse(HttpConnection conn, int code) {
		String token = conn.getHeader("X-IS-Upload-Token");
		// A missing header appends the text "null". No separator is added between calls.
		tokenBuffer.append(token);
	}
}
