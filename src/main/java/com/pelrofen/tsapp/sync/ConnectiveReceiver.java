/*
 * Reacts to connectivity broadcasts. Unless sync is suspended, a broadcast whose networkInfo extra
 * reports a connection has all its extras forwarded twice: to SyncService under the network-change
 * action, and to MessageService with no action, which wakes the message thread.
 */
package com.pelrofen.tsapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.tsapp.message.MessageService;

public class ConnectiveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (CamCardUtil.getOuterUtil().isSyncSuspended()) {
			return;
		}
		CamCardUtil.logInfo("ConnectiveReceiver", "onReceive" + intent.getAction());
		// The networkInfo extra is used without a null check, so every broadcast reaching this
		// receiver must carry it.
		NetworkInfo network = (NetworkInfo) intent.getParcelableExtra("networkInfo");
		CamCardUtil.logInfo("ConnectiveReceiver", "onReceive" + network.isConnected());
		if (network.isConnected()) {
			Intent srv = new Intent(context, SyncService.class);
			srv.setAction("com.pelrofen.camcard_NET_STATE_CHANGE");
			srv.putExtras(intent);
			context.startService(srv);
			Intent messageService = new Intent(context, MessageService.class);
			messageService.putExtras(intent);
			context.startService(messageService);
		}
	}

}
