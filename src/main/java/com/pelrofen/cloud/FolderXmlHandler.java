package com.pelrofen.cloud;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every non-whitespace text callback adds one entry using the attributes of the last folder
 * element seen.
 */
class FolderXmlHandler extends DefaultHandler {

	final RevisionListHandler owner;
	final String revPrefix = "rev";
	final String addNumPrefix = "add_num";
	final String delNumPrefix = "del_num";
	final String sizePrefix = "size";
	final String rootName = "CamCard";
	final String imageName = "CamCard_Image";
	final String groupName = "CamCard_Group";
	final String folderTag = "folder";

	int rev = -1;
	int addNum = 0;
	int delNum = 0;
	int size = 0;

	FolderXmlHandler(RevisionListHandler owner) {
		this.owner = owner;
	}

	/**
	 * Runs for each text piece; whitespace-only pieces, such as those between tags, add nothing.
	 * Before any folder element, rev is -1 and the counts are 0.
	 */
	public void characters(char[] ch, int start, int length) {
		String revision = new String(ch, start, length);
		if (revision.trim().length() == 0) {
			return;
		}
		owner.entries.addElement(new RevisionEntry(revision, rev, addNum,
				delNum, size));
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		if (localName.equals(folderTag)) {
			// All four attributes are required. A missing or non-integer value throws
			// NumberFormatException and ends the parse.
			rev = Integer.parseInt(atts.getValue(revPrefix));
			addNum = Integer.parseInt(atts.getValue(addNumPrefix));
			delNum = Integer.parseInt(atts.getValue(delNumPrefix));
			size = Integer.parseInt(atts.getValue(sizePrefix));
		}
	}
}
