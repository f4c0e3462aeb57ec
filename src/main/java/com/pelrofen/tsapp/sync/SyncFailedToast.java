/*
 * Runnable that shows a short sync-failed toast on the listener fragment's activity.
 * SyncResultListener uses it for any failure code it has no other case for.
 */
package com.pelrofen.tsapp.sync;

import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class SyncFailedToast implements Runnable {
    final SyncResultListener owner;

    SyncFailedToast(SyncResultListener owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity(), R.string.c_common_sync_failed, 
                Toast.LENGTH_SHORT).show();
    }
}
