/*
 * Times one HTTP request to a URL and records the elapsed milliseconds in its own slot of a shared
 * results array, so parallel tasks never write the same element.
 */
package com.pelrofen.tsapp;

import java.net.HttpURLConnection;
import java.net.URL;

class PingTask
  implements Runnable
{
  final ServerSelector selector;
  final String url;
  final int timeoutMs;
  final int[] results;
  final int index;

  PingTask(ServerSelector paramServerSelector, String paramString, int paramInt1, int[] paramArrayOfInt, int paramInt2)
  {
    this.selector = paramServerSelector;
    this.url = paramString;
    this.timeoutMs = paramInt1;
    this.results = paramArrayOfInt;
    this.index = paramInt2;
  }

  @Override
  public void run()
  {
    long l = System.currentTimeMillis();
    HttpURLConnection localHttpURLConnection = null;
    try
    {
      localHttpURLConnection = (HttpURLConnection)new URL(this.url).openConnection();
      localHttpURLConnection.setReadTimeout(this.timeoutMs);
      localHttpURLConnection.setConnectTimeout(this.timeoutMs);
      // Only a 200 reply stores a time; errors, timeouts and other status codes leave the slot at
      // whatever the caller put there.
      if (localHttpURLConnection.getResponseCode() == 200)
      {
        long l1 = System.currentTimeMillis() - l;
        this.results[this.index] = ((int)l1);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      if (localHttpURLConnection != null)
        localHttpURLConnection.disconnect();
    }
    // Logged after the connection is closed; the value shown is the stored time or the untouched
    // initial value.
    CamCardUtil.logDebug("SEAdapter", "pingTest " + this.url + "(" + this.results[this.index] + ")");
  }
}
