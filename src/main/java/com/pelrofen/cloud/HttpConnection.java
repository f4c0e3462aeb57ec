/*
 * Abstraction of one HTTP exchange as the handlers use it. Callers set the method, headers,
 * timeouts and flags, optionally write a body through openOutputStream, and then read the status,
 * headers and body. getIntHeader takes a fallback value, which the handlers pass as 0.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpConnection
{
    public void setMethod(String method);

    public void setChunkedStreamingMode(int chunkLength);

    public void setHeader(String name, String value);

    public String getHeader(String name);

    public int getIntHeader(String name, int def);

    public void setConnectTimeout(int timeout);

    public void setReadTimeout(int timeout);

    public int getResponseCode() throws IOException;

    public void setDoInput(boolean flag);

    public void setDoOutput(boolean flag);

    public InputStream openInputStream() throws IOException;

    public OutputStream openOutputStream(boolean b) throws IOException;

    public InputStream getErrorStream();

    public void connect();

    public void setUseCaches(boolean flag);
}
