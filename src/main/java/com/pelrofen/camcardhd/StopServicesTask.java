/*
 * Runnable that stops MessageService. It then sends SyncService an intent with the
 * com.pelrofen.camcard_STOP_AFTER_SYNC action through startService, not stopService, so the
 * service itself receives that action.
 */
package com.pelrofen.camcardhd;

import android.content.Intent;

import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.sync.SyncService;

class StopServicesTask implements Runnable
{
	final CamCardHDApplication application;
	
	StopServicesTask(CamCardHDApplication application)
	{
		this.application = application;
	}
	
	public void run()
	{
        Intent msgIntent = new Intent(application.getApplicationContext(), MessageService.class);
        application.stopService(msgIntent);
        // stop sync service.
        Intent stopSyncIntent = new Intent(application.getApplicationContext(), SyncService.class);
        stopSyncIntent.setAction("com.pelrofen.camcard_STOP_AFTER_SYNC");
        application.startService(stopSyncIntent);
    }
}
