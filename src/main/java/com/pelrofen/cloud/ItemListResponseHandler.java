package com.pelrofen.cloud;

import java.io.IOException;
import java.util.Vector;

/**
 * Adds the folder parsed from the server response to a Vector.
 */
final class ItemListResponseHandler extends ResponseHandler {

	final Vector items;

	ItemListResponseHandler(Vector items) {
		this.items = items;
	}

	/**
	 * Only the first folder in the body is added. On IOException nothing is added and the error is
	 * just printed.
	 */
	public void handleResponse(HttpConnection conn, int code) {
		try {
			Folder folder = Folder.parseFirst(conn.openInputStream());
			items.add(folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
