/*
 * Keeps one shared SyncService reference and a map from each bound Context to its connection.
 * bindSync stores a new connection for the context, replacing any earlier one, and then binds.
 * SyncServiceConnection fills in the shared service once the binding connects. unbindSync removes
 * that context's listener from the service and clears the shared reference after the last context
 * is gone.
 */
package com.pelrofen.tsapp.sync;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Manages connections to the SyncService and registers their listeners.
 */
public class SyncConnector {
    protected static SyncService syncService;
    protected static HashMap connections = new HashMap();
    public static boolean bindSync(Context context, SyncListener listener){
        SyncServiceConnection connection = new SyncServiceConnection(listener);
        connections.put(context, connection);
        return context.bindService(new Intent(context, SyncService.class), 
                connection, Context.BIND_AUTO_CREATE);
    }
    public static void unbindSync(Context context){
        SyncServiceConnection connection = (SyncServiceConnection) connections.remove(context);
        if(connection!=null&&syncService!=null){
            syncService.removeListener(connection.listener);
        }
        context.unbindService(connection);
        if(connections.isEmpty())
            syncService=null;
    }
}
