/*
 * Maps the error code of a failed cloud call to a localized message for the user.
 */
package com.pelrofen.tsapp;

import android.app.Activity;
import android.content.Context;

import com.pelrofen.camcardhd.R;

public class BaseActivity extends Activity
{
  /**
   * The text shown for the code of a failed cloud call: a local code (-101..-103 network) or the
   * server's X-IS-Error-Code.
   */
  public static String getErrorMessage(Context paramContext, int paramInt)
  {
    // The three network codes share one message. Any other unlisted code falls to the generic
    // text, which receives the code as a format argument; for example, 500 puts 500 into that
    // message.
    switch (paramInt)
    {
    case -103:
    case -102:
    case -101:
      return paramContext.getString(R.string.c_global_toast_network_error);
    case 102:
      return paramContext.getString(R.string.email_format_wrong);
    case 103:
      return paramContext.getString(R.string.pwd_format_wrong);
    case 201:
      return paramContext.getString(R.string.c_globat_email_not_reg);
    case 202:
      return paramContext.getString(R.string.c_tianshu_error_email_reg);
    case 206:
      return paramContext.getString(R.string.c_tianshu_error_email_pwd);
    default:
      return paramContext.getString(R.string.c_tianshu_error_other, paramInt);
    }
  }
}
