/*
 * SAX handler that turns profile XML into objects and session settings. startElement records the
 * element name and creates the object for Profile, UserStatus, Location, Client or VCF. characters
 * routes trimmed text by that name into the object or into EurekaClient.session. endElement hands
 * finished objects to the session and clears the name. A child's text only lands if its parent's
 * start tag came first, because the objects are created there.
 */
package com.pelrofen.cloud;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class ProfileXmlHandler extends DefaultHandler {

	Attributes attributes;
	String currentElement;
	/** Profile对象示例 */
	ClientInfo profile;
	/** UserStatus对象示例 */
	RequestInfo userStatus;
	/** Location对象示例 */
	LocationInfo location;
	/** Client对象实例 */
	RequestParam client;

	StringBuffer vcfBuffer = null;

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver the text in several pieces, so each piece is trimmed and routed on its
		// own.
		String text = new String(ch, start, length).trim();
		EurekaClient.logDebug(">>>>>>>>" + currentElement + ": " + text);

		if (text.length() < 1) {
			return;
		} else if ("UAPI".equals(currentElement)) {
			EurekaClient.session.addUserUrl(text);
		} else if ("SAPI".equals(currentElement)) {
			EurekaClient.session.addSyncUrl(text);
		} else if ("AAPI".equals(currentElement)) {
			EurekaClient.session.addDownloadUrl(text);
		} else if ("BAPI".equals(currentElement)) {
			EurekaClient.session.addBcrUrl(text);
		} else if ("MAPI".equals(currentElement)) {
			EurekaClient.session.addMsgUrl(text);
		} else if ("UID".equals(currentElement)) {
			EurekaClient.session.setAccountId(text);
		} else if ("FirstName".equals(currentElement)) {
			profile.setDeviceId(text);
		} else if ("LastName".equals(currentElement)) {
			profile.setAppName(text);
		} else if ("Email".equals(currentElement)) {
			profile.setLocale(text);
		} else if ("Mobile".equals(currentElement)) {
			profile.setOsVersion(text);
		} else if ("UserLang".equals(currentElement)) {
			profile.setUserId(text);
		} else if ("MyWord".equals(currentElement)) {
			userStatus.setSdkVersion(text);
		} else if ("Status".equals(currentElement)) {
			userStatus.setSdkName(text);
		} else if ("Location".equals(currentElement)) {
			// Expects latitude, longitude and altitude separated by commas; fewer than three parts
			// make the indexing throw.
			String[] ss = text.split(",");
			location.setLatitude(Double.parseDouble(ss[0]));
			location.setLongitude(Double.parseDouble(ss[1]));
			location.setAltitude(Double.parseDouble(ss[2]));
		} else if ("Altitude".equals(currentElement)) {
			// Runs after the Location text if both appear, so the later value replaces the
			// altitude.
			location.setAltitude(Double.parseDouble(text));
		} else if ("Client".equals(currentElement)) {
			client.setExtra(text);
		} else if ("VCF".equals(currentElement)) {
			vcfBuffer.append(text + "\r\n");
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if ("Profile".equals(localName)) {
			EurekaClient.session.setClientInfo(profile);
		} else if ("Client".equals(localName)) {
			EurekaClient.session.addParam(client);
			// Cleared so that each Client element builds and adds its own RequestParam.
			client = null;
		} else if ("Location".equals(localName)) {
			// Attaches the location to whichever UserStatus was started most recently.
			userStatus.setLocation(location);
		} else if ("UserStatus".equals(localName)) {
			EurekaClient.session.setRequestInfo(userStatus);
		} else if ("VCF".equals(localName)) {
			EurekaClient.session.saveVcf(vcfBuffer.toString());
		}

		// Without this reset, whitespace or text after a child's end tag would be routed as if it
		// were still inside that child.
		currentElement = null;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		currentElement = localName;
		this.attributes = atts;

		if ("Profile".equals(localName)) {
			profile = new ClientInfo();
		} else if ("UserStatus".equals(localName)) {
			userStatus = new RequestInfo();
			userStatus.setApiVersion(atts.getValue("version"));
		} else if ("Location".equals(localName)) {
			location = new LocationInfo();
			location.setVisibility(atts.getValue("auth"));
			// The time and accuracy attributes must be present and numeric, or Long.parseLong
			// throws.
			location.setTimestamp(Long.parseLong(atts.getValue("time")));
			location.setAccuracy(Long.parseLong(atts.getValue("accuracy")));
		} else if ("LL".equals(localName)) {
			String accuracy = atts.getValue("accuracy");
			// Only an LL element that carries accuracy overrides the Location value, and it keeps
			// fractional digits.
			if (accuracy != null)
				location.setAccuracy(Double.parseDouble(accuracy));
		} else if ("Client".equals(localName)) {
			client = new RequestParam(atts.getValue("IP"), atts
					.getValue("ID"));
			// Only the exact string "1" counts; a missing attribute leaves the flag untouched.
			if ("1".equals(atts.getValue("default"))) {
				client.setEnabled(true);
			}
			if ("1".equals(atts.getValue("current"))) {
				client.setPersistent(true);
			}
		} else if ("VCF".equals(localName)) {
			// A fresh buffer per VCF element; each non-empty text piece inside it is added
			// followed by CR LF.
			vcfBuffer = new StringBuffer();
		}
	}
}
