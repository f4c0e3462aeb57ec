/*
 * Hides CardPageFragment's sortHintView when run, and does nothing if that view is null.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;

class HideViewRunnable implements Runnable
{
    final CardPageFragment fragment;

    HideViewRunnable(CardPageFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public void run()
    {
        if (fragment.sortHintView != null)
            fragment.sortHintView.setVisibility(View.GONE);
    }
}
