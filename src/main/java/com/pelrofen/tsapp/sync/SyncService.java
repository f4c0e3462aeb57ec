/*
 * Accepts sync requests both by intent action and through the binder, and turns each one into an
 * android Message for the shared SyncManager. SyncManager does the actual syncing and reports to
 * listeners. onCreate must run before any request because it obtains the manager, while the binder
 * is built in the constructor. A network change starts a sync only if this instance has already
 * queued at least one request and the wifi-only preference allows the connection type.
 */
package com.pelrofen.tsapp.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.pelrofen.tsapp.CamCardUtil;

public class SyncService extends Service {

	SyncManager appHelper;
	/**
	 * Counts every request queued through enqueueSync; here it is read only as a yes/no gate on
	 * network changes.
	 */
	int pendingRequests = 0;

	SyncBinder binder;

	public SyncService() {
		super();
		binder = new SyncBinder(this);
	}

	final long retryIntervalMs = 3000;

	int connectionType = -1;

	int status = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		CamCardUtil.logDebug("Sync", "onCreate");
		appHelper = SyncManager.getInstance(getApplicationContext());
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			// Records the active connection type, or -1 when it is not connected or there is no
			// active network.
			connectionType = networkInfo.isConnected() ? networkInfo.getType() : -1;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CamCardUtil.logDebug("Sync", intent + ":" + flags + ":" + startId);
		// A null intent, as on a system restart of the service, is ignored.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();

		CamCardUtil.logDebug("Sync", "Action: " + action);

		if ("com.pelrofen.camcard_NET_STATE_CHANGE".equals(action)) {
			NetworkInfo network = (NetworkInfo) intent.getParcelableExtra("networkInfo");
			if (network.isConnected()) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				boolean sycOnWifi = prefs.getBoolean("KEY_SYNC_ON_WIFI", true);
				if (!sycOnWifi || network.getType() == ConnectivityManager.TYPE_WIFI) {
					if (pendingRequests > 0) {
						startSync(true);
					}
				}
			}

		} else if ("com.pelrofen.camcard_SYNC_MANUNAL".equals(action)) {
			startSync(true);
		} else if ("com.pelrofen.camcard_SYNC_AUTO".equals(action)) {
			startSync(false);
		} else if ("com.pelrofen.camcard_SYNC_AUTO_MUST".equals(action)) {
			enqueueSync(false, null, 0, true);
		} else if ("com.pelrofen.camcard_SYNC_MESSAGE".equals(action)) {
			// A missing revision extra yields -1, which is passed on as the message's second
			// argument.
			int revision = intent.getIntExtra("extra_revision_from_message", -1);
			String folderName = intent.getStringExtra("extra_folder_from_message");
			enqueueSync(false, folderName, revision, true);
		} else if ("com.pelrofen.camcard_STOP".equals(action)) {
			// STOP cancels queued work before stopping; STOP_AFTER_SYNC only stops the service.
			appHelper.cancelAll();
			stopSelf();
		} else if ("com.pelrofen.camcard_STOP_AFTER_SYNC".equals(action)) {
			stopSelf();
		} else {
			CamCardUtil.logDebug("Sync", "Unknown Action: " + action);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	void requestSync(boolean atOnce, String folder, int revision) {
		enqueueSync(atOnce, folder, revision, false);
	}

	void enqueueSync(boolean atOnce, String folder, int revision, boolean wakeup) {
		pendingRequests++;
		// sync type: 0 everything, 1 groups only, 2 images only
		int type = 0;

		// Example: a message-triggered request for CamCard_Image with revision 7 gives what 100,
		// arg1 2, arg2 7; a null folder gives type 0.
		type = "CamCard_Group".equals(folder) ? 1
				: ("CamCard_Image".equals(folder) ? 2 : type);

		// what: 102 starts the sync at once, 100 starts it normally
		Message message = Message.obtain(null, atOnce ? 102 : 100, type, revision);

		appHelper.sendSyncMessage(message);
	}

	void startSync(boolean atOnce) {
		requestSync(atOnce, null, 0);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void addListener(SyncListener listener) {
		appHelper.addListener(listener);
	}

	public void removeListener(SyncListener listener) {
		appHelper.removeListener(listener);
	}

	public int getSyncState() {
		return appHelper.isSyncing();
	}
}
