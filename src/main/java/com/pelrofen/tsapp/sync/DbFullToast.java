/*
 * Runnable that shows a short toast with the db_full string resource, using the base context of
 * the owning listener's fragment activity. SyncResultListener posts it to the UI thread.
 */
package com.pelrofen.tsapp.sync;

import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class DbFullToast implements Runnable {
    final SyncResultListener owner;

    DbFullToast(SyncResultListener owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity().getBaseContext(), 
                R.string.db_full, 
                Toast.LENGTH_SHORT)
                .show();
    }
}
