/*
 * Binds callers to SyncService and unbinds them, tracking one connection per caller-supplied key
 * in a static map.
 */
package com.pelrofen.tsapp;

import android.content.Context;
import android.content.Intent;

import com.pelrofen.tsapp.sync.SyncConnector;
import com.pelrofen.tsapp.sync.SyncListener;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncServiceConnection;

import java.util.HashMap;

public class SyncConnectionManager extends SyncConnector
{
  private static HashMap<Object, SyncServiceConnection> bindings = new HashMap();

  public static boolean bindSyncService(Context paramContext, SyncListener paramSyncListener, Object paramObject)
  {
    SyncServiceConnection localSyncServiceConnection = new SyncServiceConnection(paramSyncListener);
    // Binding again with the same key replaces the earlier connection in the map.
    bindings.put(paramObject, localSyncServiceConnection);
    // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not already running.
    return paramContext.bindService(new Intent(paramContext, SyncService.class), localSyncServiceConnection, 1);
  }

  public static void unbindSyncService(Context paramContext, Object paramObject)
  {
    SyncServiceConnection localSyncServiceConnection = (SyncServiceConnection)bindings.remove(paramObject);
    if ((localSyncServiceConnection != null) && (SyncConnector.syncService != null))
      SyncConnector.syncService.removeListener(localSyncServiceConnection.listener);
    paramContext.unbindService(localSyncServiceConnection);
    // The shared syncService reference is cleared only once both this map and the inherited
    // connections collection are empty.
    if ((connections.isEmpty()) && (bindings.isEmpty()))
      SyncConnector.syncService = null;
  }
}
