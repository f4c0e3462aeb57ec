/*
 * Calls the register fragment's doRegister when the keyboard's done action fires and returns true
 * so the action is consumed; for other actions it returns false.
 */
package com.pelrofen.tsapp;

import android.view.KeyEvent;
import android.widget.TextView;

class RegisterSubmitListener
  implements TextView.OnEditorActionListener
{
  final RegisterAccountFragment fragment;

  RegisterSubmitListener(RegisterAccountFragment paramRegisterAccountFragment)
  {
    this.fragment = paramRegisterAccountFragment;
  }

  @Override
  public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool = false;
    // 6 = EditorInfo.IME_ACTION_DONE
    if (6 == paramInt)
    {
      this.fragment.doRegister();
      bool = true;
    }
    return bool;
  }
}
