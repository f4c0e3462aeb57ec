/*
 * Receives sync events for a MyCardHelper. Only a failure status with code 200 has any effect: it
 * reloads the helper's default card id from saved settings through the captured activity. Error
 * and completion callbacks do nothing.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;

import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.tsapp.sync.SyncListener;
import com.pelrofen.sync.SyncStatus;

class MyCardSyncListener implements SyncListener {
   
    final MyCardHelper owner;
    final Activity activity;

    MyCardSyncListener(MyCardHelper owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onSyncError(int error) {}

    @Override
    public void onSyncFailure(SyncStatus status) {

        switch (status.getCode()) {
            case 200:
                owner.myCardId = CardDataHelper.getDefaultMyCardId(activity);
                break;
            default:
                break;
        }

    }

    @Override
    public void onSyncComplete(SyncStatus status) {}
}
