/*
 * Drives the sync settings screen and the logout routine. onCreate loads the preferences and
 * attaches listeners. onResume binds to the sync service with a result listener that updates the
 * sync row, and onPause unbinds, so the two calls must stay paired. updateSyncProgress fills the
 * sync row's summary with either a percentage or the last sync time.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.R;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.log.ActionLogger;

import java.util.Date;

public class SyncSettingFragment extends PreferenceFragment {

	final int typeUpdate = 1;
	final int typeSync = 102;

	SyncListener progressListener = new SyncResultListener(this);

	SyncPreference syncPreference;

	/**
	 * Marks the stored account inactive in the provider, runs SyncCallTask on a new thread, and
	 * pauses 100 ms before clearing the server session. The credentials and sync settings are then
	 * removed from preferences in every case.
	 */
	public static void logout(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		long accountID = prefs.getLong("Account_ID", -1);
		if (accountID != -1) {

			ContentValues values = new ContentValues();
			values.put("account_state", 0);
			Uri account = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountID);
			context.getContentResolver().update(account, values, null, null);
			Thread t = new Thread(new SyncCallTask());
			t.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EurekaClient.clearSession();
		}
		// commit writes synchronously, so the keys are gone when the method returns;
		// logout_for_lite is set even when no account was stored.
		prefs.edit().remove("Account_ID").remove("Account").remove("Password").remove("KEY_SYNC")
				.remove("setting_my_card_default_id").putBoolean("logout_for_lite", true)
				.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sync_setting);
		ActionLogger.logAction(1105);
		// KEY_SYNC_ON_WIFI and setting_card_account are used without null checks, so sync_setting
		// must declare them; the recovery and logout rows are optional.
		CheckBoxPreference syncOnWifi = (CheckBoxPreference) findPreference("KEY_SYNC_ON_WIFI");
		syncOnWifi.setOnPreferenceChangeListener(new SyncPreferenceChangeListener(this));
		Preference setting_card_recovery = findPreference("setting_card_recovery");
		if (setting_card_recovery != null) {
			setting_card_recovery.setOnPreferenceClickListener(new SyncPreferenceClickListener(this));
		}

		Preference setting_card_logout = findPreference("setting_card_logout");
		if (setting_card_logout != null) {
			setting_card_logout.setOnPreferenceClickListener(new LogoutClickListener(this));
		}
		Preference setting_my_account = findPreference("setting_card_account");
		setting_my_account.setTitle(PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getString("Account", null));
		syncPreference = (SyncPreference) findPreference("setting_sync_click");

		// -1 is outside 0 to 100, so the row first shows the last sync time.
		updateSyncProgress(-1);
	}

	@Override
	public void onPause() {
		SyncConnector.unbindSync(getActivity());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		SyncConnector.bindSync(getActivity(), progressListener);
		CamCardHDApplication app = (CamCardHDApplication) getActivity().getApplication();
		if (app.getLanguageLevel() != 0) {
			Preference liteStatus = findPreference("setting_sync_lite_status");
			if (liteStatus != null) {
				liteStatus.setShouldDisableView(true);
				liteStatus.setEnabled(false);
			}
		}
	}

	void updateSyncProgress(int progress) {
		String sumary = null;
		// Values outside 0 to 100 show the last sync time, or an empty summary when none was saved
		// (stored 0). A value of 42 shows the progress text with 42%.
		if (progress < 0 || progress > 100) {
			long lastSaveTime = getPreferenceManager().getSharedPreferences().getLong("last_sync_time", 0);
			Date lastDate = new Date(lastSaveTime);
			sumary = lastSaveTime == 0 ? "" : getString(R.string.sumary_last_sync_time, lastDate.toLocaleString());
		} else {
			sumary = getString(R.string.c_hint_sync_progress, progress + "%");
		}
		syncPreference.setSummary(sumary);
	}

}
