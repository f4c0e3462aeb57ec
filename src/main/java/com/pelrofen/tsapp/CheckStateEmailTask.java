/*
 * Sends either a registration email or a password-reset email in the background for a
 * CheckStateFragment, choosing by its isRegister flag and reading the address and other fields
 * from it. Before the work it shows a progress dialog and starts the fragment's resend countdown;
 * afterwards it dismisses the dialog and toasts the outcome. Unlike the sibling tasks, success is
 * reported as 1, not 0.
 */
package com.pelrofen.tsapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.error.UnspecifiedTianshuException;

import java.util.Locale;

class CheckStateEmailTask extends AsyncTask<Void, Void, Integer>
{
  private ProgressDialog dialog;
  final CheckStateFragment fragment;
  final int modeOne;
  final int modeTwo;

  CheckStateEmailTask(CheckStateFragment paramCheckStateFragment)
  {
    this.fragment = paramCheckStateFragment;
    this.modeOne = 1;
    this.modeTwo = 2;
  }

  @Override
  protected Integer doInBackground(Void... paramArrayOfVoid)
  {
    return sendEmail(paramArrayOfVoid);
  }

  // Each request is retried once on an unspecified error
  protected Integer sendEmail(Void[] paramArrayOfVoid)
  {
    int i;
    try
    {
      if (this.fragment.isRegister)
      {
        // Locale.getDefault().toString() gives a string such as en_US that is sent with the
        // request.
        String localObject2 = Locale.getDefault().toString();
        try
        {
          EurekaClient.registerEmail(this.fragment.email, this.fragment.password, this.fragment.displayName, this.fragment.clientInfo, localObject2, "");
        }
        catch (UnspecifiedTianshuException localUnspecifiedTianshuException1)
        {
          // The retry repeats the same call once; a failure on the retry is not retried again.
          EurekaClient.registerEmail(this.fragment.email, this.fragment.password, this.fragment.displayName, this.fragment.clientInfo, localObject2, "");
        }
      }
      else
      {
        String localObject2 = Locale.getDefault().toString();
        try
        {
          EurekaClient.resetPassword(this.fragment.email, localObject2);
        }
        catch (UnspecifiedTianshuException localUnspecifiedTianshuException2)
        {
          EurekaClient.resetPassword(this.fragment.email, localObject2);
        }
      }
      i = 1;
    }
    catch (TianshuException localTianshuException)
    {
      localTianshuException.printStackTrace();
      CardUtils.logException("CheckStateActivity", "check state...", localTianshuException);
      i = localTianshuException.getCode();
    }
    return Integer.valueOf(i);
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
    // The countdown starts when the task starts, not when the email succeeds, so the resend button
    // is held back even after a failed send.
    this.fragment.startCountdown();
  }

  protected void showResult(Integer paramInteger)
  {
    if ((this.dialog != null) && (this.dialog.isShowing()))
      this.dialog.dismiss();
    // Code 202 gets its own message and is shown through getActivity() rather than the fragment's
    // stored context.
    if (paramInteger.intValue() == 1)
      Toast.makeText(this.fragment.context, R.string.sending_email_success, 1).show();
    else if (paramInteger.intValue() == 202)
      Toast.makeText(this.fragment.getActivity(), R.string.c_tianshu_error_email_reg, 1).show();
    else
      Toast.makeText(this.fragment.context, R.string.sending_email_fail, 1).show();
  }
}
