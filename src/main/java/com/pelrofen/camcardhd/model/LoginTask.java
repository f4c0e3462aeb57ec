/*
 * Logs in on a background thread and reports the outcome on the UI thread, with a progress dialog
 * shown while it runs. login takes account and password from its arguments or from saved
 * preferences, tries the remote server, and may fall back to a matching local account row.
 * onLoginResult then either sets the login state and starts the message and sync services, or
 * reports the error and stops those services. Callers set the listener before execute so each
 * callback reaches it.
 */
package com.pelrofen.camcardhd.model;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.error.UnspecifiedTianshuException;
import com.pelrofen.tsapp.BaseActivity;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncSettingFragment;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

	private Context context;

	private boolean checkLocal = true;

	private boolean loginRemote = true;

	private boolean startSync = true;

	private String userAgent;

	private String clientId;

	private String clientSecret;

	/**
	 * Integer.MIN_VALUE means no server error code was received; onLoginResult uses it to tell a
	 * server error from a plain failure.
	 */
	private int errorCode = Integer.MIN_VALUE;

	private ProgressDialog progressDialog;

	private LoginListener listener;

	@Override
	protected Boolean doInBackground(String... authdata) {
		return login(authdata);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onLoginResult(result);
	}

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	public LoginTask(Context context) {
		this.context = context;
		userAgent = "Android-" + Build.MODEL;
		clientId = CamCardHDApplication.CLIENT_ID;
		clientSecret = CamCardHDApplication.CLIENT_SECRET;
	}

	/**
	 * checkLocalAccount enables the local account fallback and loginAccount enables the remote
	 * login; both default to true.
	 */
	public LoginTask(Context context, boolean checkLocalAccount,
			boolean loginAccount) {
		this(context);
		this.checkLocal = checkLocalAccount;
		this.loginRemote = loginAccount;
	}

	/**
	 * Runs on the UI thread. A server error shows its message and calls onLoginError only when a
	 * listener is set, while stopServices runs on any failure.
	 */
	protected void onLoginResult(Boolean result) {

		CardUtils.logInfo("LIFECYCLE", "login task,onPostResult="+result+",errorCode="+errorCode+",isCheckLocal="+checkLocal);

		if (result) {
			Toast.makeText(context, R.string.login_success, Toast.LENGTH_LONG)
					.show();
			CamCardHDApplication.setLoginState(110);

			context.startService(new Intent(context, MessageService.class));

			if (listener != null)
				listener.onLoginComplete();
			// startSync starts true and nothing here changes it, so a successful login always
			// requests a manual sync.
			if (startSync) {
				Intent intent = new Intent(context, SyncService.class);
				intent.setAction("com.pelrofen.camcard_SYNC_MANUNAL");
				context.startService(intent);
			}
		} else {
			if (errorCode != Integer.MIN_VALUE) {
				if (listener != null) {
					String errorMsg = BaseActivity.getErrorMessage(context, errorCode);
					Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
					listener.onLoginError(errorCode, errorMsg);
				}
				stopServices(context);
			} else {
				if (listener != null)
					listener.onLoginFailed();
				stopServices(context);
			}
		}
		// Any exception from dismissing the dialog is ignored.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * The message service is stopped directly, while the sync service is sent a stop action so it
	 * can finish any sync first.
	 */
	public void stopServices(Context context) {
		context.stopService(new Intent(context.getApplicationContext(),
				MessageService.class));
		Intent intent = new Intent(context.getApplicationContext(),
				SyncService.class);
		intent.setAction("com.pelrofen.camcard_STOP_AFTER_SYNC");
		context.startService(intent);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.login_in));
		progressDialog.show();
		super.onPreExecute();
	}

	/**
	 * Expects account then password; fewer than two arguments, or an empty one, makes it use the
	 * saved preferences instead. Returns false when neither source gives both values.
	 */
	protected Boolean login(String... params) {

		String account = null;
		String password = null;

		if (params != null && params.length >= 2) {
			account = params[0];
			password = params[1];
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean isPref = false;

		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			account = prefs.getString("Account", null);
			password = prefs.getString("Password", null);
			isPref = true;
		}

		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			return false;
		}

		boolean retval = false;

		if (loginRemote) {
			String pwd = password;
			// Saved passwords are decrypted with the account as key; if decryption throws, the
			// saved value is sent unchanged.
			if(isPref)
			{
				try
				{
					pwd = AesCrypt.decrypt(account, password);

				} catch (Exception e)
				{
				}
			}
			try {
				// An UnspecifiedTianshuException gets exactly one retry; a second failure is not
				// caught here.
				try {
					EurekaClient.login(account, pwd, userAgent, clientId, clientSecret);
				} catch (UnspecifiedTianshuException t) {

					t.printStackTrace();
					EurekaClient.login(account, pwd, userAgent, clientId, clientSecret);
				}
				retval = true;
				if(this.listener != null)
					listener.onRemoteLoginSucceeded();
			} catch (TianshuException e) {
				// The code is kept for onLoginResult; a failure of any other type leaves it at
				// Integer.MIN_VALUE.
				errorCode = e.getCode();
			}
		}

		if (retval) { // login success
			return true;
		} else if (errorCode == 206) {
			SyncSettingFragment.logout(context);
			return false;
		}

		// Reached when remote login is off or failed with another code. The row must match the
		// account and the password as given or as saved, not the decrypted value.
		if (!retval && checkLocal) {

			ContentResolver resolver = context.getContentResolver();

			Cursor cursor = resolver.query(AccountsContract.CONTENT_URI, null,
					"account_name=? AND account_pwd=?", new String[] { account, password }, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (listener != null)
						listener.onLocalAccountFound();
					retval = true;
				}

				cursor.close();

			}

		}

		return retval;
	}

}
