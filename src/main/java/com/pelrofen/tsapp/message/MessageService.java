/*
 * Runs as a started service that gates and dispatches message work. On creation it fetches the
 * shared MessageThread and stops itself unless a network is usable and sync is enabled in the
 * default preferences. Each start intent is routed by its action to one of three things: cutting
 * HTTP connection group 4, spawning a one-off SendMessageTask thread, or waking the polling
 * thread. Destruction also disconnects group 4.
 */
package com.pelrofen.tsapp.message;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.tsapp.HttpConnection;

public class MessageService extends Service {

	MessageThread messageThread;

	@Override
	public void onCreate() {
		super.onCreate();

		// getInstance also records the application context that the thread uses for preferences
		// and the provider, so that context is refreshed on every service creation.
		messageThread = MessageThread.getInstance(getApplicationContext());

		if (!isNetworkAllowed()) {
			stopSelf();
		} else if (!isSyncEnabled()) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		CamCardUtil.logInfo("MessageService", "onDestroy MessageService");
		HttpConnection.disconnectGroup(4);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * A connected network is allowed when wifi-only sync is off, or when the network is wifi; with
	 * no active network the result is false. KEY_SYNC_ON_WIFI defaults to true, so a fresh install
	 * on mobile data is refused.
	 */
	private boolean isNetworkAllowed() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean sycOnWifi = prefs.getBoolean("KEY_SYNC_ON_WIFI", true);
		boolean netAllow = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			if (!sycOnWifi || networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				netAllow = true;
		}
		return netAllow;
	}

	private boolean isSyncEnabled() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getBoolean("KEY_SYNC", false);
	}

	private static final String MESSAGE_BUSSINESSCARD_UPDATED = "com.pelrofen.camcard.SEND_MSG";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CamCardUtil.logInfo("MessageService", "onStartCommand");
		String action = null;
		// A null intent, as on a restarted service, leaves action null; that falls to the final
		// branch and just wakes the thread.
		if (intent != null) {
			action = intent.getAction();
		}
		CamCardUtil.logInfo("MessageService", "\t" + action);

		if ("com.pelrofen.camcard.STOP".equals(action)) {
			HttpConnection.disconnectGroup(4);
		} else if (MESSAGE_BUSSINESSCARD_UPDATED.equals(action)) {
			String email = intent.getStringExtra("email");
			String contact_name = intent.getStringExtra("contact_name");
			sendMessage(contact_name, email);
		} else if ("com.pelrofen.camcard.NET_STATE_CHANGE".equals(action)
				|| "com.pelrofen.camcard.QUERY_MSG".equals(action)) {

			messageThread.wakeUp();
		} else {

			// Intents without an action, such as those forwarded by ConnectiveReceiver, land here.
			messageThread.wakeUp();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	void sendMessage(String name, String email) {

		// Each send gets its own new thread, so the network call does not run on the main thread
		// that delivers onStartCommand.
		Runnable r = new SendMessageTask(this, name, email);

		Thread t = new Thread(r, "SendMessage");
		t.start();
	}

}
