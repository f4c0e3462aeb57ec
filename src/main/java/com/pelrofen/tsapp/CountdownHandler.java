/*
 * Updates the fragment's resend button when a 1000 message arrives: a positive countdown is
 * appended to the label in brackets, zero re-enables the button with its plain label, and negative
 * values change nothing.
 */
package com.pelrofen.tsapp;

import android.os.Handler;
import android.os.Message;

class CountdownHandler extends Handler
{
  final CheckStateFragment fragment;

  CountdownHandler(CheckStateFragment paramCheckStateFragment)
  {
    this.fragment = paramCheckStateFragment;
  }

  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    case 1000:
      if (this.fragment.countdown == 0)
      {
        this.fragment.resendButton.setEnabled(true);
        this.fragment.resendButton.setText(this.fragment.resendText);
      }
      else if (this.fragment.countdown > 0)
      {
        this.fragment.resendButton.setText(this.fragment.resendText + " (" + this.fragment.countdown + ")");
      }
      break;
    default:
      break;
    }
  }
}
