/*
 * Runs a password change off the UI thread for a ChangePasswordActivity: the server change is
 * followed by a fresh login and by saving the account, and the resulting integer code drives a
 * toast on the UI thread. A progress dialog is shown before the work and dismissed when the result
 * arrives; 0 means success and closes the activity.
 */
package com.pelrofen.tsapp;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;

class ChangePasswordTask extends AsyncTask<String, Void, Integer>
{
  final ChangePasswordActivity activity;

  ChangePasswordTask(ChangePasswordActivity paramChangePasswordActivity)
  {
    this.activity = paramChangePasswordActivity;
  }

  @Override
  protected Integer doInBackground(String... paramArrayOfString)
  {
    return changePassword(paramArrayOfString);
  }

  /**
   * Expects at least five arguments. The third is both set on the server and used for the
   * following login and saveAccount, the fourth and fifth go to login unchanged, and the device
   * model is sent with an Android- prefix. Any TianshuException stops the chain and its code
   * becomes the result.
   */
  protected Integer changePassword(String[] paramArrayOfString)
  {
    String str1 = paramArrayOfString[0];
    String str2 = paramArrayOfString[1];
    String str3 = paramArrayOfString[2];
    String str4 = paramArrayOfString[3];
    String str5 = paramArrayOfString[4];
    Integer localInteger;
    try
    {
      EurekaClient.changePassword(str1, str2, str3);
      EurekaClient.login(str1, str3, "Android-" + Build.MODEL, str4, str5);
      localInteger = this.activity.saveAccount(str1, str3);
    }
    catch (TianshuException localTianshuException)
    {
      localTianshuException.printStackTrace();
      localInteger = Integer.valueOf(localTianshuException.getCode());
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
    this.activity.showProgressDialog(this.activity.getString(R.string.c_changepwd_msg_changing));
  }

  protected void showResult(Integer paramInteger)
  {
    try
    {
      // Any exception from dismissing the dialog is printed and ignored so the result toast still
      // appears.
      this.activity.dismissDialog(1);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    if (paramInteger.intValue() == 0)
    {
      Toast.makeText(this.activity.getBaseContext(), R.string.c_changepwd_toast_success, 0).show();
      this.activity.finish();
    }
    else if (paramInteger.intValue() != -1)
    {
      if (paramInteger.intValue() == 103)
      {
        Toast.makeText(this.activity, BaseActivity.getErrorMessage(this.activity, paramInteger.intValue()), 1).show();
      }
      else if (paramInteger.intValue() == 208)
      {
        Toast.makeText(this.activity, BaseActivity.getErrorMessage(this.activity, paramInteger.intValue()), 1).show();
      }
      else if (paramInteger.intValue() == 206)
      {
        Toast.makeText(this.activity, BaseActivity.getErrorMessage(this.activity, paramInteger.intValue()), 1).show();
      }
      else
      {
        Toast.makeText(this.activity, BaseActivity.getErrorMessage(this.activity, paramInteger.intValue()), 1).show();
      }
    }
  }
}
