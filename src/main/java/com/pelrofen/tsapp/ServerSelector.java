/*
 * Supplies a cloud Transport that picks the quickest of several servers and opens HttpConnection
 * wrappers for requests. The constructor turns off JVM-wide HTTP keep-alive.
 */
package com.pelrofen.tsapp;

import com.pelrofen.cloud.ResponseData;
import com.pelrofen.cloud.Transport;

import java.io.IOException;
import java.util.Vector;

public class ServerSelector
  implements Transport
{
  public ServerSelector()
  {
    System.setProperty("http.keepAlive", "false");
  }

  // Pings every server in parallel and returns the index of the fastest one
  @Override
  public int merge(Vector paramVector, int paramInt)
  {
    int i;
    if (paramVector == null)
    {
      // Null or empty input returns -1 without pinging.
      i = -1;
    }
    else
    {
      int j = paramVector.size();
      if (j < 1)
      {
        i = -1;
      }
      else
      {
        int[] arrayOfInt = new int[j];
        Thread[] arrayOfThread = new Thread[j];
        for (int k = 0; k < j; k++)
        {
          String str = (String)paramVector.get(k) + "/ping";
          // Every slot starts at Integer.MAX_VALUE, which a server that fails to answer with 200
          // keeps.
          arrayOfInt[k] = 2147483647;
          Thread localThread = new Thread(new PingTask(this, str, paramInt, arrayOfInt, k));
          arrayOfThread[k] = localThread;
          localThread.start();
          // All threads are joined only after the last one starts, so the pings run in parallel;
          // an interrupt stops the wait and the loop below reads whatever slots are filled.
          if (k == j - 1)
          {
            try
            {
              for (int t = 0; t < j; t++)
                arrayOfThread[t].join();
            }
            catch (InterruptedException localInterruptedException)
            {
              localInterruptedException.printStackTrace();
            }
          }
        }
        // The starting minimum sits below Integer.MAX_VALUE, so unanswered servers never win; for
        // times {120, MAX, 80} the result is index 2, and if none answered the index falls back to
        // 0.
        int m = 2147482647;
        i = -1;
        for (int n = 0; n < j; n++)
        {
          if (arrayOfInt[n] < m)
          {
            m = arrayOfInt[n];
            i = n;
          }
        }
        CamCardUtil.logDebug("SEAdapter", "pingTest " + i);
        if (i < 0)
          i = 0;
      }
    }
    return i;
  }

  @Override
  public com.pelrofen.cloud.HttpConnection openConnection(String paramString, int paramInt1, int paramInt2)
    throws IOException
  {
    return new HttpConnection(paramString, paramInt1, paramInt2);
  }

  @Override
  public ResponseData request(String paramString1, String paramString2, String paramString3)
  {
    return null;
  }

  @Override
  public void logError(int paramInt, String paramString, Throwable paramThrowable)
  {
  }
}
