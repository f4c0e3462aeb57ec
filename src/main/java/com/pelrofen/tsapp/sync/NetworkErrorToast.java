/*
 * Runnable that shows a short network-error toast through the base context of the listener
 * fragment's activity. SyncResultListener posts it to the UI thread.
 */
package com.pelrofen.tsapp.sync;

import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class NetworkErrorToast implements Runnable {
    final SyncResultListener owner;

    NetworkErrorToast(SyncResultListener owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity().getBaseContext(), R.string.c_global_toast_network_error, 
                Toast.LENGTH_SHORT).show();
    }
}
