/*
 * Processes a token sync response. The session is reset first, then the X-IS-Token header is
 * stored with its expiry, which is 0 when the header is missing. The body is parsed by the shared
 * EurekaClient.xmlHandler, which writes its values into the session. Only after that parse
 * succeeds does EurekaClient.logger.merge run over the user and sync URL lists, and the indexes it
 * returns are saved.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

final class TokenSyncHandler2 extends ResponseHandler {

	TokenSyncHandler2() {
	}

	public void handleResponse(HttpConnection conn, int code) {
		EurekaClient.session.reset();

		String tokenId = conn.getHeader("X-IS-Token");
		int tokenExpire = conn.getIntHeader("X-IS-Token-Expires", 0);
		// Logs whether a token header was present; a null token is still passed to setToken.
		EurekaClient.logDebug("Token " + (tokenId != null ? "received" : "absent") + "\texpire " + tokenExpire);
		EurekaClient.session.setToken(tokenId, tokenExpire);

		try {
			InputStream is = conn.openInputStream();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the shared handler matches localName, which only a namespace-aware parser fills in
			spf.setNamespaceAware(true);
			SAXParser sp;
			try {
				// Turns off loading of external general and parameter entities before the parser
				// is built.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sp = spf.newSAXParser();
				// Fills the session through the shared handler. Server pings run only if the
				// parse succeeds.
				sp.parse(is, EurekaClient.xmlHandler);
				int userIndex = EurekaClient.logger.merge(
						EurekaClient.session.userUrls,
						3000);
				EurekaClient.session.setUserIndex(userIndex);
				int syncIndex = EurekaClient.logger.merge(
						EurekaClient.session.syncUrls,
						3000);
				// Stores the index that merge returns for the sync URL list.
				EurekaClient.session.setSyncIndex(syncIndex);
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// The body is closed on every path; if close throws, the outer catch prints it.
				is.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
