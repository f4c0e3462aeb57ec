/*
 * SAX callbacks that build a Folder from each folder element's attributes. The folder is then
 * named from the element's first non-blank text and appended to the list that getFolders returns.
 */
package com.pelrofen.cloud;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class FolderHandler extends DefaultHandler {

	public FolderHandler() {
	}

	// The text of a folder element is taken as that folder's name
	@Override
	public void characters(char[] ch, int start, int length) {
		String value = (new String(ch, start, length)).trim();
		if (value.length() < 1)
			return;
		// A folder whose element has no text is never added, and later text is ignored once
		// current is cleared.
		if (current != null) {
			current.setName(value);
			folders.addElement(current);
			EurekaClient.logDebug(current.toString());
			current = null;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		if ("folder".equals(localName)) {
			// A missing or non-numeric attribute throws NumberFormatException out of the parse.
			long id = Long.parseLong(atts.getValue("id"));
			int rev = Integer.parseInt(atts.getValue("rev"));
			long last_modified = Long
					.parseLong(atts.getValue("last_modified"));
			long create_time = Long.parseLong(atts.getValue("create_time"));
			long size = Long.parseLong(atts.getValue("size"));
			int fileNum = Integer.parseInt(atts.getValue("file_num"));
			current = new Folder(id, rev, last_modified, create_time, null,
					size, fileNum);
		}
	}

	Vector folders = new Vector();
	Folder current;

	public Vector getFolders() {
		return folders;
	}

}
