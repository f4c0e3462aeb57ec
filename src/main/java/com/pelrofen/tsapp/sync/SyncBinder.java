/*
 * Binder handed to bound clients, which SyncServiceConnection casts to reach the running
 * SyncService instance directly.
 */
package com.pelrofen.tsapp.sync;

import android.os.Binder;

public class SyncBinder extends Binder {
    final SyncService service;
    public SyncBinder(SyncService service){
        this.service = service;
    }
    
    public SyncService getService(){
        return this.service;        
    }
}
