package com.pelrofen.cloud;

import java.io.InputStream;

import com.pelrofen.e.message.PageResponse;

/**
 * Parses the response body into a PageResponse stored in the first slot.
 */
final class DocumentResponseHandler extends ResponseHandler {

	final PageResponse[] pages;

	DocumentResponseHandler(PageResponse[] pages) {
		this.pages = pages;
	}

	/**
	 * pages[0] is set only if parse2 completes. Any exception leaves its previous value.
	 */
	public void handleResponse(HttpConnection conn, int code) {
		try {
			InputStream is = conn.openInputStream();

			PageResponse response = new PageResponse();
			response.parse2(is);
			pages[0] = response;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
