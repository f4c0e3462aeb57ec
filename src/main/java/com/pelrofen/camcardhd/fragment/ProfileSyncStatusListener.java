/*
 * Listens for sync results for ProfileFragment and reacts only to a failure with status code 200.
 * It posts a SyncRefreshRunnable to myCardView, so initMyCardButton runs on that view's UI thread.
 */
package com.pelrofen.camcardhd.fragment;

import com.pelrofen.tsapp.sync.SyncListener;
import com.pelrofen.sync.SyncStatus;

class ProfileSyncStatusListener implements SyncListener {

    final ProfileFragment fragment;

    ProfileSyncStatusListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSyncError(int code) {

    }

    @Override
    public void onSyncFailure(SyncStatus status) {
        switch (status.getCode()) {
            case 200:
                fragment.myCardView.post(new SyncRefreshRunnable(this));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSyncComplete(SyncStatus status) {
    }
}
