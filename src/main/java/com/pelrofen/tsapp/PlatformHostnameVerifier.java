/*
 * Checks host names by asking the platform's current default HostnameVerifier on each call, so
 * later changes to that default take effect.
 */
package com.pelrofen.tsapp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier
  implements HostnameVerifier
{
  @Override
  public boolean verify(String paramString, SSLSession paramSSLSession)
  {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(paramString, paramSSLSession);
  }
}
