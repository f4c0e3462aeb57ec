/*
 * Registers a new email account off the UI thread for a RegisterAccountFragment and reports the
 * result. A progress dialog is shown before the work; afterwards code 0 passes the server reply in
 * result to the fragment, and any other code is logged and mapped to a toast message.
 */
package com.pelrofen.tsapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;

import java.util.Locale;

class RegisterAccountTask extends AsyncTask<String, Void, Integer>
{
  String result;
  private ProgressDialog dialog;
  final RegisterAccountFragment fragment;

  RegisterAccountTask(RegisterAccountFragment paramRegisterAccountFragment)
  {
    this.fragment = paramRegisterAccountFragment;
  }

  @Override
  protected Integer doInBackground(String... paramArrayOfString)
  {
    return register(paramArrayOfString);
  }

  /**
   * Maps a result code to user text: -100 and -99 share the network error message, 102 and 202
   * have their own, and all others get the generic registration failure.
   */
  private String errorMessage(int paramInt)
  {
    String str;
    switch (paramInt)
    {
    case -100:
    case -99:
      str = this.fragment.getString(R.string.c_global_toast_network_error);
      break;
    case 102:
      str = this.fragment.getString(R.string.email_format_wrong);
      break;
    case 202:
      str = this.fragment.getString(R.string.c_tianshu_error_email_reg);
      break;
    default:
      str = this.fragment.getString(R.string.register_fail);
      break;
    }
    return str;
  }

  protected Integer register(String[] paramArrayOfString)
  {
    Integer localInteger;
    // -99: no network available
    if (CardUtils.getNetworkType(this.fragment.context) == -1)
    {
      // No request is made in this case; errorMessage then shows the network error text.
      localInteger = Integer.valueOf(-99);
    }
    else
    {
      int i;
      try
      {
        // The log line prints the first, third and fourth arguments but replaces the second with
        // asterisks.
        CardUtils.logError("RegisterAccountActivity", "params[0]=" + paramArrayOfString[0] + " params[1]" + "***" + " params[2]=" + paramArrayOfString[2] + " params[3]=" + paramArrayOfString[3]);
        String str = Locale.getDefault().toString();
        // Arguments go to registerEmail in order, followed by the default locale string such as
        // en_US and an empty final value; at least four are expected.
        this.result = EurekaClient.registerEmail(paramArrayOfString[0], paramArrayOfString[1], paramArrayOfString[2], paramArrayOfString[3], str, "");
        i = 0;
      }
      catch (TianshuException localTianshuException)
      {
        localTianshuException.printStackTrace();
        i = localTianshuException.getCode();
      }
      localInteger = Integer.valueOf(i);
    }
    return localInteger;
  }

  @Override
  protected void onPostExecute(Integer paramInteger)
  {
    showResult(paramInteger);
  }

  @Override
  protected void onPreExecute()
  {
    this.dialog = ((ProgressDialog)this.fragment.createDialog(200));
    if (this.dialog != null)
      this.dialog.show();
  }

  protected void showResult(Integer paramInteger)
  {
    if ((this.dialog != null) && (this.dialog.isShowing()))
      this.dialog.dismiss();
    if (paramInteger.intValue() == 0)
    {
      this.fragment.onRegisterSuccess(this.result);
    }
    else
    {
      CardUtils.logError("RegisterAccountActivity", "register fail,error code:" + paramInteger);
      Toast.makeText(this.fragment.context, errorMessage(paramInteger.intValue()), 1).show();
    }
  }
}
