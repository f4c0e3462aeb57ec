/*
 * Platform services the client calls: open an HttpConnection with connect and read timeouts, run a
 * simple request, log an error at a level, and merge a vector into an index.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.util.Vector;

public interface Transport {

	public HttpConnection openConnection(String urlString, int timeout, int readTimeout) throws IOException;
	
	public ResponseData request(String urlString, String method, String data); 
	
	public void logError(int level, String msg, Throwable t);
	
    public int merge(Vector immutableNodes, int size);
}
