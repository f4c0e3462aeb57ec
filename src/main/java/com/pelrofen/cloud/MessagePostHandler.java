/*
 * Posts one CloudMessage and appends the message id header from the reply to the caller's buffer.
 */
package com.pelrofen.cloud;

import com.pelrofen.cloud.message.CloudMessage;

import java.io.IOException;
import java.io.OutputStream;

final class MessagePostHandler extends ResponseHandler
{
	final StringBuffer messageIds;
	final CloudMessage body;

	MessagePostHandler(final StringBuffer b, final CloudMessage m)
	{
		super();
		messageIds = b;
        body = m;
	}
	
	/**
	 * Sets up a non-cached POST with 10-second connect and read timeouts and a closing connection,
	 * and declares gzip encoding. It then writes the serialized message through the output stream
	 * and closes the stream. getBytes uses the platform's default charset.
	 */
	void prepareRequest(HttpConnection conn) throws IOException
	{
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    conn.setHeader("Connection", "close");
	    conn.setHeader("KeepAlive", "false");
	    conn.setConnectTimeout(10000);
	    conn.setReadTimeout(10000);
	    conn.setUseCaches(false);
        conn.setMethod("POST");
        
        conn.setHeader("Content-Encoding", "gzip");
        OutputStream dos = conn.openOutputStream(true);
        dos.write(body.serialize().getBytes());
        dos.flush();
        dos.close();
	}

	void handleResponse(HttpConnection connection, int code)
	{
		String messageId = connection.getHeader("X-IS-Message-ID");
		messageIds.append(messageId);
	}
}
