/*
 * Switches both password fields of the change-password screen between visible and masked input
 * whenever the compound button is checked or unchecked.
 */
package com.pelrofen.tsapp;

import android.widget.CompoundButton;

class PasswordVisibilityListener
  implements CompoundButton.OnCheckedChangeListener
{
  final ChangePasswordActivity activity;

  PasswordVisibilityListener(ChangePasswordActivity paramChangePasswordActivity)
  {
    this.activity = paramChangePasswordActivity;
  }

  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    // 1 = plain text, 129 = text password
    this.activity.passwordEdit.setInputType(paramBoolean ? 1 : 129);
    // The negated test yields the same mapping as the line above, so both fields always switch
    // together.
    this.activity.confirmPasswordEdit.setInputType(!paramBoolean ? 129 : 1);
  }
}
