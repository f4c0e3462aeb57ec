/*
 * Runnable that shows a long sync-complete toast through the listener fragment activity's base
 * context. SyncResultListener posts it when a failure callback carries code 200.
 */
package com.pelrofen.tsapp.sync;

import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class SyncCompleteToast implements Runnable {
    final SyncResultListener owner;

    SyncCompleteToast(SyncResultListener owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity().getBaseContext(), 
                R.string.c_ts_sync_complete, 
                Toast.LENGTH_LONG)
        .show();
    }
}
