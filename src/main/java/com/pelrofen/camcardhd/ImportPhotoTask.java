/*
 * Imports a list of image Uris as new cards in the background. For each Uri it checks free space
 * and resolves a file path, directly for file Uris and through a MediaStore query otherwise.
 * Non-JPEG input is rejected with a toast. Accepted images are copied to a temp file with a cached
 * thumbnail. A card row, an image data row and an optional default-group link are inserted, then
 * BCRService is started for that card. importPhoto reports back through the fileName and cardId
 * fields, which the loop resets and reads for each Uri.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.model.BCRService;
import com.pelrofen.camcardhd.model.CardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class ImportPhotoTask extends AsyncTask<Void, Integer, Void> {

	private ProgressDialog progressDialog;
	/**
	 * Expected to hold Uri values and must be set through setCards before execute, since
	 * onPreExecute sizes the dialog from it.
	 */
	private ArrayList cards;

	/**
	 * Output of importPhoto: the copied file path, left null when the source file does not exist
	 * or the copy fails; the loop clears it before each call so a stale path is never sent.
	 */
	private String fileName;
	private long cardId;

	final MainActivity activity;
	/**
	 * One shared instance is posted for each rejected file.
	 */
	private Runnable formatErrorNotifier = new FormatErrorToast(this);

	ImportPhotoTask(MainActivity activity) {
		this.activity = activity;
	}

	public void setCards(ArrayList cards) {
		this.cards = cards;
	}

	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity, 3);
		progressDialog.setProgressStyle(1);
		progressDialog.setMessage(activity.getString(R.string.import_ing));
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(cards == null ? 0 : cards.size());
		progressDialog.show();
	}

	protected void updateProgress(Integer[] result) {
		progressDialog.setProgress(result[0]);
		super.onProgressUpdate(result);
	}

	protected Void importPhotos(Void... params) {
		if (cards != null && !cards.isEmpty()) {
			int i = 0;
			Iterator iterator = cards.iterator();
			do {
				// The loop runs until the iterator is exhausted or storage runs low.
				if (!iterator.hasNext()) {
					break;
				}
				Uri contentUri = (Uri) iterator.next();
				// With less than 8 MB free, the task shows a toast and stops; Uris after this one
				// are not imported, though the dialog still closes normally.
				if (!CardUtils.hasFreeSpaceMb(8)) {
					activity.runOnUiThread(new SdcardFullToast(this));
					break;
				}
				// Counted before the null and format checks, so rejected or null Uris still
				// advance the bar; three Uris with the second one non-JPEG still reach 3.
				i++;
				publishProgress(i);
				if (contentUri != null) {

					CardUtils.logInfo("ImportPatchPhotoTask", " uri="
							+ contentUri);
					if ("file".equalsIgnoreCase(contentUri.getScheme())) {
						String fileName = contentUri.getPath();
						if (!CardUtils.isJpegFile(fileName)) {
							activity.runOnUiThread(formatErrorNotifier);
						} else {
							this.fileName = null;
							importPhoto(fileName);
							Intent intent = new Intent(activity,
									BCRService.class);
							intent.putExtra("BCRService.cardId", cardId);
							intent.putExtra("BCRService.fileName", this.fileName);
							// BCRService is started only when importPhoto set fileName, that is,
							// the file existed and was copied.
							if (this.fileName != null)
								activity.startService(intent);
						}
					} else {
						try {
							Cursor cursor = activity.getContentResolver().query(
									contentUri,
									new String[] {
											MediaStore.Images.ImageColumns.DATA,
											MediaStore.Images.ImageColumns.MIME_TYPE },
									null, null, null);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									String fileName = cursor
											.getString(cursor
													.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
									String mineType = cursor
											.getString(cursor
													.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
									// A file is accepted if either the reported MIME type is
									// image/jpeg or the file passes isJpegFile; a null path with a
									// JPEG MIME type is neither rejected nor imported.
									if (!"image/jpeg".equalsIgnoreCase(mineType)
											&& !CardUtils.isJpegFile(fileName)) {
										activity.runOnUiThread(formatErrorNotifier);
									} else if (null != fileName) {

										this.fileName = null;
										importPhoto(fileName);
										Intent intent = new Intent(activity,
												BCRService.class);
										intent.putExtra("BCRService.cardId",
												cardId);
										intent.putExtra(
												"BCRService.fileName",
												this.fileName);
										if (this.fileName != null)
											activity.startService(intent);
									}
									CardUtils.logInfo(
											"ImportPatchPhotoTask", fileName);
								}

								cursor.close();
							}
						} catch (SecurityException e) {
							CardUtils.logException("ImportPatchPhotoTask",
									"import file fail...", e);
						}
					}
				}
			} while (true);
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void[] params) {

		return importPhotos(params);
	}

	protected void dismissProgress(Void result) {
		try {

			// IllegalArgumentException is caught because dismiss can throw it when the dialog's
			// window is no longer attached.
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		dismissProgress(result);
	}

	@Override
	protected void onProgressUpdate(Integer[] values) {
		updateProgress(values);
	}

	private void importPhoto(String fileName) {
		File cardFileFile = new File(fileName);
		if (cardFileFile.exists()) {
			// The same timestamp names both files: T gives tmpDir + T + ".jpg" for the copy and
			// cacheDir + T for the thumbnail.
			String timeStr = CardUtils.getTimestampString();
			String file = timeStr + ".jpg";
			String cardFilePath = CardUtils.tmpDir + file;
			String thumbPath = CardUtils.cacheDir + timeStr;

			Bitmap thumbBitmap;
			File dstFile = new File(cardFilePath);
			// A failed copy returns before any row is inserted, leaving fileName null.
			try {
				CardUtils.copyFile(cardFileFile, dstFile);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// Thumbnail failures are logged and skipped; the card is still inserted with the
			// thumbnail path even if no file was written.
			try {
				thumbBitmap = (CardUtils.loadCardThumbnail(this.activity, cardFilePath,
						0));
				if (thumbBitmap != null) {

					CardUtils.saveBitmap(thumbPath, thumbBitmap);
					thumbBitmap.recycle();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();

				System.gc();
			}
			// recognize_state 1 is the value UnrecognizedCardsTask selects when it sends cards to
			// BCRService again.
			ContentValues values = new ContentValues();
			values.put("card_source", 2);
			values.put("recognize_state", 1);
			values.put("sync_state", -1);
			Uri cardUri = activity
					.getContentResolver()
					.insert(
							com.pelrofen.camcard.provider.CardsContract.CONTENT_URI,
							values);

			// The new row id links the data row and the group row below, and is reported through
			// the cardId field.
			long cardId = ContentUris.parseId(cardUri);
			values.clear();
			// data1 and data2 both point at the copied file, and mimetype 12 is the image type
			// whose files DeleteCardsTask removes.
			values.put("data1",
					cardFilePath);

			values.put("data2",
					cardFilePath);
			values.put("data5",
					thumbPath);
			values.put(
					"contact_id",
					cardId);
			values.put(
					"content_mimetype",
					12);
			activity.getContentResolver().insert(ContactsDataContract.CONTENT_URI, values);
			// Set only after both inserts, so the caller starts recognition only for a card whose
			// rows exist.
			this.fileName = cardFilePath;
			this.cardId = cardId;

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(activity);
			// The card joins a default group only when one is stored; the default of -1 skips the
			// link.
			long groupId = sp.getLong("default_cate_id", -1);
			if (groupId >= 0) {

				values.clear();
				values.put("contact_id", cardId);
				values.put("group_id", groupId);
				activity.getContentResolver().insert(
						com.pelrofen.camcard.provider.RelationshipContract.CONTENT_URI,
						values);
			}
		}
	}

}
