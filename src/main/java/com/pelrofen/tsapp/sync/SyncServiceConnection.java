/*
 * On connect, stores the bound service in SyncConnector's shared field and registers this
 * connection's listener. If the service already reports sync state 1, the listener is told at once
 * through onSyncError with that value. Disconnects are only logged, so the shared reference stays
 * in place.
 */
package com.pelrofen.tsapp.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelrofen.tsapp.CamCardUtil;

public class SyncServiceConnection implements ServiceConnection {
    public SyncListener listener;
    
    public SyncServiceConnection(SyncListener listener){
        this.listener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        CamCardUtil.logDebug("ServiceBinder", "onServiceDisconnected");
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SyncConnector.syncService = ((SyncBinder)service).getService();
        SyncConnector.syncService.addListener(listener);
        int syncState = SyncConnector.syncService.getSyncState();
        if(listener!=null&&syncState==1){
            listener.onSyncError(syncState);
        }
    }

}
