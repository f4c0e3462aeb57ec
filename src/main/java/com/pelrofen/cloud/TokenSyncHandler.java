/*
 * Handles a reply that replaces the shared session's token and URL choices. It resets the session,
 * stores the token and expiry from the headers, and feeds the body to the shared
 * EurekaClient.xmlHandler. It then asks EurekaClient.logger.merge for an index into the user and
 * sync URL lists and selects that index. Configuration, parse and read errors are printed, and in
 * that case the merge calls are skipped.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

final class TokenSyncHandler extends ResponseHandler
{
    public void handleResponse(HttpConnection connection, int code)
    {
        // Runs before the body is read, so URL lists and indexes left from an earlier reply are
        // cleared first. The token is overwritten on the next lines.
        EurekaClient.session.reset();
        // Save token header.
        String accessToken = connection.getHeader("X-IS-Token");
        int expires = connection.getIntHeader("X-IS-Token-Expires", 0);
        EurekaClient.logDebug("Token " + (accessToken != null ? "***" : null) + "\texpire " + expires);
        EurekaClient.session.setToken(accessToken, expires);

        try
        {
            InputStream ins = connection.openInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // the handler matches localName, which only a namespace-aware parser fills in
            factory.setNamespaceAware(true);
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e)
            {
                // Parser does not support these features; keep its defaults.
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(ins, EurekaClient.xmlHandler);
            
            // If merge returns a negative index, the getters use the first URL; an index at or
            // past the list size makes them fall back to the static default.
            int index = EurekaClient.logger.merge(EurekaClient.session.userUrls, 3000);
            EurekaClient.session.setUserIndex(index);
            index = EurekaClient.logger.merge(EurekaClient.session.syncUrls, 3000);
            EurekaClient.session.setSyncIndex(index);
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
