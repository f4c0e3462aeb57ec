/*
 * Moves focus to the login fragment's pwdEdit when the keyboard's next action fires, returning
 * true so that action is consumed; other actions return false and keep their default handling.
 */
package com.pelrofen.tsapp;

import android.view.KeyEvent;
import android.widget.TextView;

class HDLoginNextFocusListener
  implements TextView.OnEditorActionListener
{
  final HDLoginAccountFragment fragment;

  HDLoginNextFocusListener(HDLoginAccountFragment paramHDLoginAccountFragment)
  {
    this.fragment = paramHDLoginAccountFragment;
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
