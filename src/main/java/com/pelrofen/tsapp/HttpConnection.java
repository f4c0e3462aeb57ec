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
  static ArrayList keepAliveConnections;
  static ArrayList sharedConnections = new ArrayList();

  static
  {
    keepAliveConnections = new ArrayList();
  }

  static final HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();
  HttpURLConnection connection;

  public HttpConnection(String paramString, int paramInt1, int paramInt2)
    throws IOException
  {
    open(paramString, paramInt1, paramInt2);
  }

  public static void disconnectGroup(int paramInt)
  {
    if (paramInt == 4)
      synchronized (keepAliveConnections)
      {
        for (Object localObject : keepAliveConnections)
          ((HttpURLConnection)localObject).disconnect();
        keepAliveConnections.clear();
      }
  }

  @Override
  public void connect()
  {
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
  public String getHeader(String paramString)
  {
    return this.connection.getHeaderField(paramString);
  }

  @Override
  public int getIntHeader(String paramString, int paramInt)
  {
    return this.connection.getHeaderFieldInt(paramString, paramInt);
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

  public void open(String paramString, int paramInt1, int paramInt2)
    throws IOException
  {
    System.setProperty("http.keepAlive", "false");
    URL localURL = new URL(paramString);
    HttpURLConnection.setFollowRedirects(false);
    if (localURL.getProtocol().toLowerCase().equals("https"))
    {
      HttpsURLConnection localHttpsURLConnection = (HttpsURLConnection)localURL.openConnection();
      localHttpsURLConnection.setHostnameVerifier(hostnameVerifier);
      this.connection = localHttpsURLConnection;
    }
    else
    {
      this.connection = ((HttpURLConnection)localURL.openConnection());
    }
    this.connection.setConnectTimeout(paramInt1);
    this.connection.setReadTimeout(paramInt1);
    this.connection.setRequestProperty("Accept-Encoding", "default,gzip");
    if (paramInt2 == 4)
    {
      synchronized (keepAliveConnections)
      {
        keepAliveConnections.add(this.connection);
      }
    }
    else if (paramInt2 == 1)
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
    String str = this.connection.getHeaderField("Content-Encoding");
    return (str != null) && (str.equals("gzip")) ? new GZIPInputStream(this.connection.getInputStream())
        : this.connection.getInputStream();
  }

  @Override
  public OutputStream openOutputStream(boolean paramBoolean)
    throws IOException
  {
    return paramBoolean ? new GZIPOutputStream(this.connection.getOutputStream()) : this.connection.getOutputStream();
  }

  @Override
  public void setConnectTimeout(int paramInt)
  {
    this.connection.setConnectTimeout(paramInt);
  }

  @Override
  public void setDoInput(boolean paramBoolean)
  {
    this.connection.setDoInput(paramBoolean);
  }

  @Override
  public void setDoOutput(boolean paramBoolean)
  {
    this.connection.setDoOutput(paramBoolean);
  }

  @Override
  public void setHeader(String paramString1, String paramString2)
  {
    this.connection.setRequestProperty(paramString1, paramString2);
  }

  @Override
  public void setMethod(String paramString)
  {
    try
    {
      this.connection.setRequestMethod(paramString);
    }
    catch (ProtocolException localProtocolException)
    {
      localProtocolException.printStackTrace();
    }
  }

  @Override
  public void setReadTimeout(int paramInt)
  {
    this.connection.setReadTimeout(paramInt);
  }

  @Override
  public void setChunkedStreamingMode(int chunkLength)
  {
    this.connection.setChunkedStreamingMode(chunkLength);
  }

  @Override
  public void setUseCaches(boolean paramBoolean)
  {
    this.connection.setUseCaches(paramBoolean);
  }
}
