/*
 * Turns an XML listing of folders into Folder objects. parseFolders runs a SAX parse with a
 * FolderHandler and returns the folders it collected, in document order. parseFirst keeps only the
 * first of them, and create builds a bare folder from a name and parent id.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Folder extends FileEntry {
	/**
	 * Count of files, taken from the listing's file_num attribute.
	 */
	protected int fileNum;
	public Folder() {
		super();
	}

	public Folder(long id, int rev, long lastModified, long create_time,
			String name, long size, int fileNum) {
		super(id, rev, lastModified, create_time, name, size, null);
		this.fileNum = fileNum;
	}

	public static Folder create(String name, int parentFolderId) {
		Folder fd = new Folder();
		// The parent folder id is held in the revision field, and no field but name is set.
		fd.revision = parentFolderId;
		fd.name = name;
		return fd;
	}

	/**
	 * Gives null when parsing fails or finds no folder, because the resulting exception is caught.
	 */
	public static Folder parseFirst(InputStream is) {
		 Folder f =null;
		try {
			Vector v;
			v = parseFolders(is);
			f=(Folder)v.firstElement();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return f;
	}

	public static Vector parseFolders(InputStream is) {
		Vector folders = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// FolderHandler matches localName, which only a namespace-aware parser fills in
			factory.setNamespaceAware(true);
			// Keep external entities out of the parse where the parser allows it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			SAXParser parser = factory.newSAXParser();
			FolderHandler handler = new FolderHandler();
			parser.parse(is, handler);
			// Left null if the parse throws, so callers get null rather than a partial list.
			folders = handler.getFolders();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folders;
	}
}
