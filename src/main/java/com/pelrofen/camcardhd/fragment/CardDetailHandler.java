/*
 * Runs on the main looper, so any thread can trigger CardDetailFragment.refreshDetail by sending a
 * message whose what is 200; other codes are ignored.
 */
package com.pelrofen.camcardhd.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CardDetailHandler extends Handler
{
    final CardDetailFragment fragment;

    public CardDetailHandler(CardDetailFragment fragment)
    {
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        switch (msg.what)
        {
            case 200:
                fragment.refreshDetail();
                break;
        
            default:
                break;
        }
    }
}
