/*
 * Request callbacks: prepareRequest does nothing by default, and handleResponse receives the
 * connection and the status code.
 */
package com.pelrofen.cloud;

import java.io.IOException;

abstract class ResponseHandler
{
    void prepareRequest(HttpConnection conn) throws IOException
    {
    }
    
    abstract void handleResponse(HttpConnection conn, int code);
}
