package com.pelrofen.cloud;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses the server response and adds its revision entries to a Vector.
 */
final class RevisionListHandler extends ResponseHandler {

	final Vector entries;

	RevisionListHandler(Vector entries) {
		this.entries = entries;
	}

	/**
	 * Any exception, including parser setup, is printed and swallowed. Entries added before the
	 * failure stay in the vector.
	 */
	public void handleResponse(HttpConnection conn, int code) {
		InputStream is = null;
		try {
			is = conn.openInputStream();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the handler matches localName, which only a namespace-aware parser fills in
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			// The handler adds to entries through this owner.
			FolderXmlHandler handler = new FolderXmlHandler(this);
			sp.parse(is, handler);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
