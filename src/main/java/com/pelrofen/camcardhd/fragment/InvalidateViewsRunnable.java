/*
 * Redraws the host listener's account list rows when run; GroupCheckClickListener posts it with a
 * delay.
 */
package com.pelrofen.camcardhd.fragment;

class InvalidateViewsRunnable implements Runnable
{
    final GroupCheckClickListener host;

    InvalidateViewsRunnable(GroupCheckClickListener host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        host.fragment.accountList.invalidateViews();
    }
}
