/*
 * Moves focus to the register fragment's pwdEdit when the keyboard's next action fires, returning
 * true to consume it; other actions return false and keep their default handling.
 */
package com.pelrofen.tsapp;

import android.view.KeyEvent;
import android.widget.TextView;

class RegisterNextFocusListener
  implements TextView.OnEditorActionListener
{
  final RegisterAccountFragment fragment;

  RegisterNextFocusListener(RegisterAccountFragment paramRegisterAccountFragment)
  {
    this.fragment = paramRegisterAccountFragment;
  }

  @Override
  public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool = false;
    // 5 = EditorInfo.IME_ACTION_NEXT
    if (5 == paramInt)
    {
      this.fragment.pwdEdit.requestFocus();
      bool = true;
    }
    return bool;
  }
}
