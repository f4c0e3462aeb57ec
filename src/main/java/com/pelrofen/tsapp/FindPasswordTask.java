/*
 * Requests a password reset for one email address off the UI thread on behalf of a
 * FindPasswordFragment, keeping the server's reply in result. A progress dialog is shown before
 * and dismissed after; code 0 hands the reply to the fragment, and other codes become toasts.
 */
package com.pelrofen.tsapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;

import java.util.Locale;

class FindPasswordTask extends AsyncTask<String, Void, Integer>
{
  private ProgressDialog dialog;
  final FindPasswordFragment fragment;
  String result = null;

  FindPasswordTask(FindPasswordFragment paramFindPasswordFragment)
  {
    this.fragment = paramFindPasswordFragment;
  }

  @Override
  protected Integer doInBackground(String... paramArrayOfString)
  {
    return fetchAccount(paramArrayOfString);
  }

  /**
   * Only the first argument is read; the default locale string such as en_US is sent with it, and
   * a TianshuException's code is returned in place of 0.
   */
  protected Integer fetchAccount(String[] paramArrayOfString)
  {
    try
    {
      String localObject = Locale.getDefault().toString();
      this.result = EurekaClient.resetPassword(paramArrayOfString[0], localObject);
    }
    catch (TianshuException localTianshuException)
    {
      localTianshuException.printStackTrace();
      return Integer.valueOf(localTianshuException.getCode());
    }
    return Integer.valueOf(0);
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
      this.fragment.onResetPasswordSuccess(this.result);
    else if (paramInteger.intValue() == 201)
      Toast.makeText(this.fragment.context, R.string.c_globat_email_not_reg, 1).show();
    else if ((paramInteger.intValue() == -101) || (paramInteger.intValue() == -103) || (paramInteger.intValue() == -102))
      Toast.makeText(this.fragment.context, R.string.c_global_toast_network_error, 1).show();
    else
      Toast.makeText(this.fragment.context, R.string.sending_email_fail, 1).show();
  }
}
