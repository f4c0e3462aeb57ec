/*
 * When an item is picked from a list attached to the login fragment, moves the cursor in emailEdit
 * to the end of its current text.
 */
package com.pelrofen.tsapp;

import android.view.View;
import android.widget.AdapterView;

class CursorToEndListener
  implements AdapterView.OnItemClickListener
{
  final HDLoginAccountFragment fragment;

  CursorToEndListener(HDLoginAccountFragment paramHDLoginAccountFragment)
  {
    this.fragment = paramHDLoginAccountFragment;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    paramInt = this.fragment.emailEdit.getText().toString().length();
    this.fragment.emailEdit.setSelection(paramInt);
  }
}
