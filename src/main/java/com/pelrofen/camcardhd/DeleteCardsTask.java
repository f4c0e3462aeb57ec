/*
 * Removes a list of cards from groups or deletes them fully, in three AsyncTask phases.
 * onPreExecute narrows the id list in mode 2 and shows a non-cancelable progress dialog. The
 * background step builds one ContentProviderOperation batch and applies it. onPostExecute hands
 * the result to the DataLoadListener and dismisses the dialog. Progress goes through
 * publishProgress into updateProgress, which moves the dialog bar. The cardIds field is shared by
 * all three phases and may be replaced before the background work starts.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.cards.DataLoadListener;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.sync.FileSyncAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes cards from a group (modes 1 and 2) or deletes them with their files, behind a modal
 * progress dialog. The result is the processed id list, or null when there was nothing to do or
 * removal from a group failed.
 */
public class DeleteCardsTask extends AsyncTask<Boolean, Integer, ArrayList> {
	Context context;
	int mode;
	/**
	 * Elements are cast to Long in the background loops, so the list must hold Long ids; in mode 2
	 * it is replaced by the subset found in the group.
	 */
	ArrayList cardIds;
	DataLoadListener callback;
	/**
	 * In mode 2, the values -1 and -2 skip the group filtering in onPreExecute, and any value
	 * below 1 makes the background step return null.
	 */
	long groupId;
	ProgressDialog progressDialog;

	// mode 1 and 2 remove the cards from a group, any other mode deletes them completely
	public DeleteCardsTask(Context context, ArrayList cardIds, long groupId,
			int mode, DataLoadListener callback) {
		this.context = context;
		this.cardIds = cardIds;
		this.groupId = groupId;
		this.mode = mode;
		if (mode == 1
				|| mode == 2) {
			ActionLogger.logAction(2014);
		} else {
			ActionLogger.logAction(2013);
		}
		this.callback = callback;
	}

	protected void notifyResult(ArrayList result) {
		if (callback != null) {
			// Mode 2 hands the processed list, possibly null, to onSelectionRestored; every other
			// mode calls onReset and ignores the result.
			if (mode == 2) {
				callback.onSelectionRestored(result);
			} else {
				callback.onReset();
			}
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected void onPreExecute() {
		// Keeps only ids that are linked to the group. For example, ids [4, 7, 9] give the
		// selection contact_id in(4, 7, 9), and if only 4 and 9 have relationship rows, cardIds
		// becomes [4, 9].
		if (mode == 2 && groupId != -1
				&& groupId != -2) {
			ArrayList smartCards = new ArrayList();
			Cursor cursor = context.getContentResolver().query(
					RelationshipContract.CONTENT_URI,
					new String[] { "contact_id" },
					"group_id=" + groupId
							+ " AND contact_id in"
							+ cardIds.toString().replace("[", "(")
									.replace("]", ")"), null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						smartCards.add(cursor.getLong(0));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// The list is replaced even when no row matched or the cursor was null, so the
			// background step then sees an empty list and returns null.
			cardIds = smartCards;
		}

		progressDialog = new ProgressDialog(context, 3);
		progressDialog.setProgressStyle(1);
		if (mode == 1
				|| mode == 2) {
			progressDialog.setMessage(context
					.getString(R.string.delete_from_group));
		} else {
			progressDialog.setMessage(context
					.getString(R.string.delete_completely));
		}
		progressDialog.setProgress(0);
		// The maximum is the card count, matching the final publishProgress(cardIds.size()) in the
		// background step.
		progressDialog.setMax(cardIds == null ? 0 : cardIds.size());
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Runs on the UI thread via onProgressUpdate; values[0] is a zero-based card index during a
	 * loop and the list size at the end.
	 */
	protected void updateProgress(Integer[] values) {
		progressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	protected ArrayList deleteCards(Boolean[] params) {
		// A null or empty list returns null without touching the provider.
		if (cardIds != null && !cardIds.isEmpty()) {
			ArrayList needDeleteBackup = null;

			// Sized for up to two operations per card: one relationship delete and one sync
			// operation.
			ArrayList operations = new ArrayList(cardIds.size() * 2);
			if (mode == 1
					|| mode == 2) {
				// In mode 1 this stays null, so each delete matches every relationship row of the
				// card, not just one group's.
				String where = null;
				if (mode == 2) {
					// Mode 2 needs a real group id; -1 or 0, for example, returns null before any
					// operation is built.
					if (groupId < 1) {
						return null;
					}
					where = " AND group_id=" + groupId;
				}
				try {
					for (int i = 0; i < cardIds.size(); i++) {
						long cardId = (Long) cardIds.get(i);
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newDelete(RelationshipContract.CONTENT_URI);
						// For card 42 in group 5 the selection is contact_id=42 AND group_id=5.
						builder.withSelection(
								"contact_id=" + cardId
										+ (where == null ? "" : where), null);
						operations.add(builder.build());
						// Queued next to the delete so both land in the same batch; a null result
						// adds nothing.
						ContentProviderOperation operation = CardDataHelper.buildSyncOperation(
								context, cardId, 3, true);
						if (operation != null) {
							operations.add(operation);
						}
						publishProgress(i);
					}
					ContentResolver resolver = context.getContentResolver();
					// All deletes are applied in one batch after the loop, so progress reaches the
					// list size only once the batch returns.
					resolver.applyBatch(ProviderConfig.authority,
							operations);

					CardDataHelper.startSyncService(context);
					publishProgress(cardIds.size());
				} catch (Exception e) {
					// Errors are logged, and null is returned instead of cardIds.
					CardUtils.logException("MainActivity",
							"remove from group fail,error msg:"
									+ e.getMessage(), e);
					return null;
				}
			} else {

				Cursor cursor;
				// Per-account root, e.g. baseDir + "noaccount@default/" when no account is stored.
				// It must match the root passed to removeLocalFile.
				String rootPath = CardUtils.baseDir
						+ PreferenceManager.getDefaultSharedPreferences(
								context.getApplicationContext()).getString(
								"Account_UID", "noaccount@default") + "/";
				// Created once for the account root and reused for every file removal below; a
				// null instance only skips the sync-side removal.
				FileSyncAdapter sync = FileSyncAdapter.getInstance(rootPath,
						CardUtils.backupDir);
				for (int i = 0; i < cardIds.size(); i++) {
					long cardId = (Long) cardIds.get(i);
					if (needDeleteBackup == null
							|| !needDeleteBackup.contains(cardId)) {
						// In this mode only the sync operation is queued per card; cards whose
						// builder returns null add nothing to the batch.
						ContentProviderOperation operation = CardDataHelper.buildSyncOperation(
								context, cardId, 2, true);
						if (operation != null) {
							operations.add(operation);
						}
					}
				}
				// The image rows are read before the batch, because a card that was never synced
				// is deleted outright and its data rows go with it. Files are removed only after
				// the batch: if applyBatch throws, no file is touched.
				try {
					ContentResolver resolver = context.getContentResolver();
					ArrayList imageRows = new ArrayList();
					for (int i = 0; i < cardIds.size(); i++) {
						long cardId = (Long) cardIds.get(i);
						// One row list per card is added even when empty, so imageRows index i
						// stays aligned with cardIds index i in the file loop.
						ArrayList rows = new ArrayList();
						imageRows.add(rows);
						if (needDeleteBackup == null
								|| !needDeleteBackup.contains(cardId)) {

							Uri dataUri = ContentUris.withAppendedId(
									ContactsDataContract.personUri,
									cardId);
							// Reads data2, mimetype, data1 and data5 for mimetypes 12, 13 and 15;
							// each row is stored as a four-string array in that column order.
							cursor = resolver
									.query(dataUri,
											new String[] {
													"data2",
													"content_mimetype",
													"data1",
													"data5" },
											"content_mimetype IN(12,13,15)", null, null);
							if (cursor != null) {
								while (cursor.moveToNext()) {
									rows.add(new String[] { cursor.getString(0),
											cursor.getString(1), cursor.getString(2),
											cursor.getString(3) });
								}
								cursor.close();
							}
						}
					}
					resolver.applyBatch(ProviderConfig.authority,
							operations);
					for (int i = 0; i < cardIds.size(); i++) {
						ArrayList rows = (ArrayList) imageRows.get(i);
								for (int r = 0; r < rows.size(); r++) {
									String[] row = (String[]) rows.get(r);
									// parseInt throws on a null or non-numeric mimetype, which
									// ends the loop and lands in the catch below, leaving later
									// files in place.
									int mimeType = Integer.parseInt(row[1]);

									// The data2 file is deleted for every mimetype; only mimetypes
									// 12 and 13 also remove it from the sync root by file name.
									String downLoadCardPath = row[0];
									if (!TextUtils.isEmpty(downLoadCardPath)) {
										File cardFile = new File(
												downLoadCardPath);
										cardFile.delete();
										if ((mimeType == 12 || mimeType == 13)
												&& sync != null) {
											sync.removeLocalFile(rootPath, cardFile.getName());
										}
									}
									String whiteCardPath = row[2];
									if (!TextUtils.isEmpty(whiteCardPath)) {
										File file = new File(whiteCardPath);

										file.delete();
									}
									// The data5 thumbnail file is deleted only for mimetype 12.
									if (mimeType == 12) {
										String cardThumbPath = row[3];
										if (!TextUtils.isEmpty(cardThumbPath)) {
											new File(cardThumbPath).delete();
										}
									}
								}
						// Progress counts cards: one step per card, after all of its files are
						// handled.
						publishProgress(i);
					}

					CardDataHelper.startSyncService(context);
					publishProgress(cardIds.size());
				} catch (Exception e) {
					CardUtils.logException("MainActivity",
							"delete cards fail,error msg:" + e.getMessage(), e);
				}
			}

			// Returned whenever the list was non-empty, including after a logged delete failure.
			return cardIds;
		}

		return null;
	}

	@Override
	protected ArrayList doInBackground(Boolean[] params) {
		return deleteCards(params);
	}

	@Override
	protected void onPostExecute(ArrayList result) {
		notifyResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer[] values) {
		updateProgress(values);
	}

}
