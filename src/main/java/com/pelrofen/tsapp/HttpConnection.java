/*
 * Wraps one HttpURLConnection behind the cloud HttpConnection interface, opening it in the
 * constructor and delegating headers, timeouts, method and streams to it. Connections opened with
 * group 4 or group 1 are also recorded in two static lists shared by all instances, so
 * disconnectGroup(4) can drop every group-4 connection at once and connect() can remove a single
 * one. Response bodies are unwrapped from gzip when the server says so, and request bodies can be
 * gzipped on request.
 */
package com.pelrofen.tsapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HttpConnection
  implements com.pelrofen.cloud.HttpConnection
{
  /**
   * Static lists of raw HttpURLConnection objects; each list is its own lock for every add,
   * remove, iteration and clear.
   */
  static ArrayList keepAliveConnections;
  static ArrayList sharedConnections = new ArrayList();

  static
  {
    keepAliveConnections = new ArrayList();
  }

  static final HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();
  HttpURLConnection connection;

  public HttpConnection(String address, int timeout, int group)
    throws IOException
  {
    open(address, timeout, group);
  }

  /**
   * Only group 4 has a bulk disconnect; any other group number does nothing here.
   */
  public static void disconnectGroup(int group)
  {
    if (group == 4)
      synchronized (keepAliveConnections)
      {
        for (Object keepAlive : keepAliveConnections)
          ((HttpURLConnection)keepAlive).disconnect();
        keepAliveConnections.clear();
      }
  }

  @Override
  public void connect()
  {
    // Closes the wrapped connection and removes it from both tracking lists; a list that never
    // held it is left unchanged.
    this.connection.disconnect();
    synchronized (keepAliveConnections)
    {
      keepAliveConnections.remove(this.connection);
    }
    synchronized (sharedConnections)
    {
      sharedConnections.remove(this.connection);
    }
  }

  @Override
  public String getHeader(String name)
  {
    return this.connection.getHeaderField(name);
  }

  @Override
  public int getIntHeader(String name, int def)
  {
    return this.connection.getHeaderFieldInt(name, def);
  }

  @Override
  public InputStream getErrorStream()
  {
    return this.connection.getErrorStream();
  }

  @Override
  public int getResponseCode()
    throws IOException
  {
    return this.connection.getResponseCode();
  }

  public void open(String address, int timeout, int group)
    throws IOException
  {
    // Keep-alive is turned off and redirects are disabled through JVM-wide settings, so every
    // later connection in the process is affected, not only this one.
    System.setProperty("http.keepAlive", "false");
    URL url = new URL(address);
    HttpURLConnection.setFollowRedirects(false);
    if (url.getProtocol().toLowerCase().equals("https"))
    {
      HttpsURLConnection httpsConnection = (HttpsURLConnection)url.openConnection();
      httpsConnection.setHostnameVerifier(hostnameVerifier);
      this.connection = httpsConnection;
    }
    else
    {
      this.connection = ((HttpURLConnection)url.openConnection());
    }
    this.connection.setConnectTimeout(timeout);
    this.connection.setReadTimeout(timeout);
    this.connection.setRequestProperty("Accept-Encoding", "default,gzip");
    // Groups other than 4 and 1 are not tracked in either list.
    if (group == 4)
    {
      synchronized (keepAliveConnections)
      {
        keepAliveConnections.add(this.connection);
      }
    }
    else if (group == 1)
    {
      synchronized (sharedConnections)
      {
        sharedConnections.add(this.connection);
      }
    }
  }

  @Override
  public InputStream openInputStream()
    throws IOException
  {
    String encoding = this.connection.getHeaderField("Content-Encoding");
    // Only an exact, case-sensitive gzip Content-Encoding triggers unwrapping; anything else
    // returns the raw stream.
    return (encoding != null) && (encoding.equals("gzip")) ? new GZIPInputStream(this.connection.getInputStream())
        : this.connection.getInputStream();
  }

  @Override
  public OutputStream openOutputStream(boolean gzip)
    throws IOException
  {
    // When gzip is true the caller must close the returned stream so that the gzip trailer is
    // written.
    return gzip ? new GZIPOutputStream(this.connection.getOutputStream()) : this.connection.getOutputStream();
  }

  @Override
  public void setConnectTimeout(int timeout)
  {
    this.connection.setConnectTimeout(timeout);
  }

  @Override
  public void setDoInput(boolean flag)
  {
    this.connection.setDoInput(flag);
  }

  @Override
  public void setDoOutput(boolean flag)
  {
    this.connection.setDoOutput(flag);
  }

  @Override
  public void setHeader(String name, String value)
  {
    this.connection.setRequestProperty(name, value);
  }

  @Override
  public void setMethod(String method)
  {
    try
    {
      // A rejected method name is only printed, leaving the connection's previous method in place.
      this.connection.setRequestMethod(method);
    }
    catch (ProtocolException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void setReadTimeout(int timeout)
  {
    this.connection.setReadTimeout(timeout);
  }

  @Override
  public void setChunkedStreamingMode(int chunkLength)
  {
    this.connection.setChunkedStreamingMode(chunkLength);
  }

  @Override
  public void setUseCaches(boolean flag)
  {
    this.connection.setUseCaches(flag);
  }
}
