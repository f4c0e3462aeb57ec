/*
 * Handles a token response. It resets the session, stores the X-IS-Token header with its expiry (0
 * if absent), then parses the body with the shared EurekaClient.xmlHandler so that the parsed
 * values land in the session. After a successful parse, EurekaClient.logger.merge is called on the
 * user and sync URL lists, and the indexes it returns are stored in the session.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

final class TokenRefreshHandler extends ResponseHandler {

	TokenRefreshHandler() {
	}

	public void handleResponse(HttpConnection conn, int code) {
		// Runs before the token and the parsed values are written, so they are applied after the
		// reset.
		EurekaClient.session.reset();

		String tokenId = conn.getHeader("X-IS-Token");
		int tokenExpire = conn.getIntHeader("X-IS-Token-Expires", 0);
		EurekaClient.logDebug("Token received\texpire " + tokenExpire);
		EurekaClient.session.setToken(tokenId, tokenExpire);

		try {
			InputStream is = conn.openInputStream();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the shared handler matches localName, which only a namespace-aware parser fills in
			spf.setNamespaceAware(true);
			SAXParser sp;
			try {
				// Stops the parser from loading external general and parameter entities referenced
				// by the body.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sp = spf.newSAXParser();
				// The shared handler writes parsed values into the session. Server pings are
				// skipped if parsing throws.
				sp.parse(is, EurekaClient.xmlHandler);
				int userIndex = EurekaClient.logger.merge(
						EurekaClient.session.userUrls,
						3000);
				// The index returned by merge for the user URL list becomes the session's user
				// index.
				EurekaClient.session.setUserIndex(userIndex);
				int syncIndex = EurekaClient.logger.merge(
						EurekaClient.session.syncUrls,
						3000);
				EurekaClient.session.setSyncIndex(syncIndex);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the body whether the parse succeeds or throws; an IOException from close
				// is caught by the outer handler.
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
