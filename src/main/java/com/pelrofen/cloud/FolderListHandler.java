package com.pelrofen.cloud;

import java.io.IOException;
import java.util.Vector;

/**
 * Adds the file entries parsed from the server response to a Vector.
 */
final class FolderListHandler extends ResponseHandler {

	final Vector files;

	FolderListHandler(Vector files) {
		this.files = files;
	}

	/**
	 * Parsed entries are appended after existing ones. On IOException the vector is unchanged.
	 */
	public void handleResponse(HttpConnection conn, int code) {
		try {
			Vector updateList = FileEntry.parseFileList(conn.openInputStream());
			files.addAll(updateList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
