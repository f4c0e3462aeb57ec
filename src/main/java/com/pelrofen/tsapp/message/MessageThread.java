/*
 * Polls the server for account messages on one background thread, created at class load and shared
 * through getInstance. Each loop reads the sync and credential preferences, logs in, reads the
 * server's message count, fetches up to one page after the stored position, and starts SyncService
 * when a folder-update message appears. The position lives in messageNum, which is loaded from and
 * saved to the accounts provider. When there is nothing to do, or after certain errors, the thread
 * blocks in awaitWork until MessageService calls wakeUp.
 */
package com.pelrofen.tsapp.message;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.error.UnspecifiedTianshuException;
import com.pelrofen.e.message.FolderUpdateMessage;
import com.pelrofen.e.message.TianshuMessage;
import com.pelrofen.tsapp.AesDecryptUtil;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.tsapp.sync.SyncService;

import java.util.Vector;

public class MessageThread extends Thread {

	/**
	 * Shared by every caller; overwritten on each getInstance call and read by run and by the
	 * persistence helpers.
	 */
	static Context appContext;
	static MessageThread instance = new MessageThread("MessageThread");

	/**
	 * Message position; -1 means not yet loaded, which makes the next loop iteration read it from
	 * the provider.
	 */
	private int messageNum = -1;

	public static MessageThread getInstance(Context context) {
		appContext = context;
		return instance;
	}

	private MessageThread(String name) {
		super(name);
		this.setPriority(Thread.MIN_PRIORITY + 1);
		// The thread starts inside the constructor, so it is already running once the static
		// instance is created.
		this.start();
	}

	public void wakeUp() {

		synchronized (this) {
			// notify only releases a thread already inside awaitWork; a wakeUp that arrives while
			// the loop is busy is not remembered.
			this.notify();
		}
	}

	private void pause(long mills) throws InterruptedException {
		Thread.sleep(mills);
	}

	private void awaitWork() throws InterruptedException {
		synchronized (this) {
			this.wait();
		}
	}

	@Override
	public void run() {

		int errorCount = 0;
		while (true) {
			try {
				if (messageNum < 0) {
					loadMessageNum();
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(appContext);
				boolean isSync = prefs.getBoolean("KEY_SYNC", false);

				if (!isSync) {
					awaitWork();
					continue;
				}
				String userName = prefs.getString("Account", null);
				String password = prefs.getString("Password", null);

				// Any decryption failure is swallowed, leaving pwdMd5 null, so the empty check
				// below sends the loop to wait instead of logging in.
				String pwdMd5 = null;
				try {
					pwdMd5 = AesDecryptUtil.decryptHex(userName, password);
				} catch (Exception e) {

				}
				boolean needLogin = false;

				if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwdMd5)) {
					needLogin = true;
				}
				if (needLogin) {
					awaitWork();
					continue;
				}

				String devName = "Android-" + Build.MODEL;
				String macAddress = CamCardUtil.getOuterUtil().getAppDir();
				String clientVersion = CamCardUtil.getOuterUtil().getThumbnailDir();
				try {
					try {
						// Each server call is retried once on UnspecifiedTianshuException; a
						// second failure propagates to the error-code handling below.
						EurekaClient.login(userName, pwdMd5, devName, macAddress, clientVersion);
					} catch (UnspecifiedTianshuException unexpectedError) {
						EurekaClient.login(userName, pwdMd5, devName, macAddress, clientVersion);
					}
					// Seconds since the epoch minus 1800: at 1,000,000 s the query covers messages
					// since 998,200, which is the last half hour.
					long lastMessageTime = System.currentTimeMillis() / 1000 - 60 * 60 / 2;

					String msgNumRet = null;
					try {
						msgNumRet = EurekaClient.queryMsgNum("CamCard", lastMessageTime);
					} catch (UnspecifiedTianshuException unexpectedError) {
						msgNumRet = EurekaClient.queryMsgNum("CamCard", lastMessageTime);
					}
					try {
						int archiveMessageNum = Integer.parseInt(msgNumRet);
						CamCardUtil.logDebug("MessageThread", "Server message Num: " + archiveMessageNum);
						// Only moves the position forward: a local 5 and a server 10 give
						// messageNum 9, so the page fetched spans 9 to 73.
						if (messageNum < archiveMessageNum) {
							messageNum = archiveMessageNum - 1;
						}
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
					final int PAGE_SIZE = 64;
					Vector<TianshuMessage> messages = null;
					try {
						messages = EurekaClient.getMessages("CamCard", messageNum, messageNum + PAGE_SIZE, null);
					} catch (UnspecifiedTianshuException unexpectedError) {
						messages = EurekaClient.getMessages("CamCard", messageNum, messageNum + PAGE_SIZE, null);
					}

					int messageSize = messages.size();
					CamCardUtil.logDebug("MessageThread", "read " + messageSize + " message(s)");
					if (messageSize > 0) {
						TianshuMessage last = messages.get(messageSize - 1);
						// The next position is the last message's getLength value; it stays
						// unchanged when the page is empty.
						messageNum = last.getLength();
						for (int i = 0; i < messageSize; i++) {
							TianshuMessage message = null;
							message = messages.get(i);
							// type 3 is a folder update, which triggers a sync
							if (message.getType() == 3) {
								FolderUpdateMessage updateMessage = (FolderUpdateMessage) message;
								Intent intent = new Intent(appContext, SyncService.class);
								intent.setAction("com.pelrofen.camcard_SYNC_MESSAGE");
								intent.putExtra("extra_revision_from_message", updateMessage.getRevision());
								intent.putExtra("extra_folder_from_message", updateMessage.getFolder());
								appContext.startService(intent);
								// Only the first folder update in a page starts a sync; any later
								// ones in the same page are skipped.
								break;
							}
						}

					}
					// Saved after every successful round, including empty pages; a successful
					// round also clears the consecutive-error count.
					saveMessageNum();
					errorCount = 0;

				} catch (TianshuException e) {

					e.printStackTrace();
					CamCardUtil.logError("MessageThread", "messageService", e);
					switch (e.getCode()) {
					case -304:
						// wait between one and a little over two and a half minutes
						try {
							// For example, a clock value whose remainder by 100 is 42 sleeps
							// 102,000 ms.
							Thread.sleep(System.currentTimeMillis() % 100L * 1000L + 60000L);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						break;
					case -106:
					case -100:
						pause(2 * 1000);
						break;
					case -103:
					case -102:
					case -101:
						// back off; stop polling after more than ten failures in a row
						pause(20 * 1000);
						errorCount++;
						if (errorCount > 10) {
							awaitWork();
						}
						break;

					case 206:
						SharedPreferences prefs_ = PreferenceManager
								.getDefaultSharedPreferences(appContext);
						if (!prefs_.getBoolean("KEY_SYNC", false)) {
							awaitWork();
						}
						// After the outer util is reset, the thread waits for the next wakeUp
						// before trying again.
						CamCardUtil.getOuterUtil().reset();

						awaitWork();
						break;

					case 402:
						try {
							String msgNumRet = null;
							try {
								// On 402 the count is re-read from time 0 and replaces messageNum
								// outright, so the position can move backwards.
								msgNumRet = EurekaClient.queryMsgNum("CamCard", 0);
							} catch (UnspecifiedTianshuException unexpectedError) {
								msgNumRet = EurekaClient.queryMsgNum("CamCard", 0);
							}

							messageNum = Integer.parseInt(msgNumRet);
							CamCardUtil.logDebug("MessageThread", "Server message Num: " + messageNum);

						} catch (TianshuException e1) {
							e1.printStackTrace();
							// -1 forces a reload from the provider on the next iteration; only
							// failures with code -1 count toward the limit of ten.
							messageNum = -1;
							if (e1.getCode() == -1) {
								errorCount++;
							}
							if (errorCount > 10) {
								awaitWork();
							}
						}

						break;

					case 500:
					case 503:
						try {
							Thread.sleep(30 * 60 * 1000l); // 半小时
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						break;
					}
				}
			} catch (Exception e) {
				// Anything else, including runtime errors and an InterruptedException from
				// awaitWork, is printed and the loop restarts immediately.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads msg_num from the current account row only when an account id is stored and sync is on;
	 * if no row comes back, messageNum keeps its value.
	 */
	private void loadMessageNum() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		boolean sync = prefs.getBoolean("KEY_SYNC", false);
		long accountID = prefs.getLong("Account_ID", -1);
		if (accountID >= 0) {
			if (sync) {
				Uri account = ContentUris.withAppendedId(
						AccountsContract.CONTENT_URI, accountID);
				if (accountID >= 0) {
					Cursor cursor = appContext.getContentResolver().query(
							account, new String[] { "msg_num" }, null, null,
							null);
					if (cursor.moveToNext()) {
						messageNum = cursor.getInt(0);
					}
					cursor.close();
				}
				CamCardUtil.logDebug("MessageThread",
						"load old message number: " + messageNum);

			}
		}

	}

	/**
	 * Writes only a non-negative position for a stored account, so -1 never overwrites the saved
	 * value.
	 */
	private void saveMessageNum() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		long accountID = prefs.getLong("Account_ID", -1);
		if (accountID >= 0 && messageNum >= 0) {
			Uri account = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountID);
			ContentValues values = new ContentValues();
			values.put("msg_num", messageNum);
			appContext.getContentResolver().update(account, values, null, null);
		}
		CamCardUtil.logDebug("MessageThread", "save new message number: " + messageNum);
	}

}
