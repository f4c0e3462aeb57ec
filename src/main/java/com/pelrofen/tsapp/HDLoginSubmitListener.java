/*
 * Starts the login fragment's doLogin when the keyboard's done action fires and returns true to
 * consume it; any other action returns false and is handled elsewhere.
 */
package com.pelrofen.tsapp;

import android.view.KeyEvent;
import android.widget.TextView;

class HDLoginSubmitListener
  implements TextView.OnEditorActionListener
{
  final HDLoginAccountFragment fragment;

  HDLoginSubmitListener(HDLoginAccountFragment paramHDLoginAccountFragment)
  {
    this.fragment = paramHDLoginAccountFragment;
  }

  @Override
  public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool = false;
    // 6 = EditorInfo.IME_ACTION_DONE
    if (6 == paramInt)
    {
      this.fragment.doLogin();
      bool = true;
    }
    return bool;
  }
}
