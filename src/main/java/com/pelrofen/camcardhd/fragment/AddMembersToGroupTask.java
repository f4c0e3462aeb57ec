/*
 * Links each contact id to each group id in the relationship provider on a background thread,
 * skipping pairs that already exist. The setters must run before execute(), because onPreExecute
 * reads both lists to decide on a progress dialog and doInBackground reads them to build its
 * operations. doInBackground queues every insert, plus one sync operation per contact that gained
 * a group, into a single batch and reports a running pair count that onProgressUpdate copies into
 * the dialog. onPostExecute closes the dialog and shows a success or failure toast, calling the
 * listener's onReset only on success.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.DataLoadListener;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;

public class AddMembersToGroupTask extends AsyncTask {
		/**
		 * Group ids as Long values; doInBackground casts each element to Long and also prints the
		 * whole list into an SQL IN clause.
		 */
		private ArrayList groupIds;
		private ArrayList contactIds;
		/**
		 * Stays null unless onPreExecute created it, so onProgressUpdate and onPostExecute check
		 * for null first.
		 */
		private ProgressDialog progressDialog;
		private DataLoadListener callback;
		private Context context;

		public AddMembersToGroupTask(Context c, DataLoadListener viewReloader) {
			callback = viewReloader;
			context = c;
		}

		public void setGroupIds(ArrayList groupIds) {
			this.groupIds = groupIds;
		}

		public void setContactIds(ArrayList contactIds) {
			this.contactIds = contactIds;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The result is always the Boolean from doInBackground: true only after the batch was
			// applied.
			if ((Boolean) result) {
				if (callback != null) {
					callback.onReset();
				}
				Toast.makeText(context, R.string.a_msg_main_drag_success,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.a_msg_main_drag_fail,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog appears only for more than 20 contactIds. Smaller runs show just
			// the result toast.
			if (contactIds != null && contactIds.size() > 20 && groupIds != null
					&& !groupIds.isEmpty()) {
				progressDialog = new ProgressDialog(context,
						AlertDialog.THEME_HOLO_LIGHT);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.setProgress(0);
				// The maximum equals the total pair count, e.g. 25 contactIds by 3 groupIds gives
				// 75.
				progressDialog.setMax(contactIds.size() * groupIds.size());
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (progressDialog != null) {
				// The value is the pair counter from doInBackground, from 0 up to the maximum set
				// in onPreExecute.
				progressDialog.setProgress((Integer) values[0]);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params) {
			if ((contactIds != null && !contactIds.isEmpty())
					&& (groupIds != null && !groupIds.isEmpty())) {
				try {
					Context c = context;
					ContentResolver cr = c.getContentResolver();
					ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
					// ArrayList.toString gives e.g. "[4, 7]"; swapping the brackets yields "(4,
					// 7)", which the query below appends after " IN".
					String selectionIds = groupIds.toString();
					selectionIds = selectionIds.replace("[", "(");
					selectionIds = selectionIds.replace("]", ")");
					for (int i = 0; i < contactIds.size(); i++) {
						long contactId = (Long) contactIds.get(i);
						// A fresh copy per contact, trimmed to the groups this contact is not yet
						// in.
						ArrayList tmpGroupIds = new ArrayList(groupIds);
						// skip the relations that already exist
						Cursor cursor = c.getContentResolver().query(
								RelationshipContract.CONTENT_URI, new String[]{"group_id"}, "contact_id" + "=" + contactId
								+" AND "+"group_id" +" IN" + selectionIds, null, null
								);
						if (cursor != null){
							if (cursor.moveToFirst()) {
								do {
									// cursor.getLong returns a primitive long, which Java cannot
									// narrow to an int index, so it is boxed and remove(Object)
									// deletes by value.
									tmpGroupIds.remove(cursor.getLong(0));
								} while (cursor.moveToNext());
							}
							cursor.close();
						}

						boolean needUpdateReferenceCount = false;
						for (int j = 0; j < groupIds.size(); j++) {
							long id = (Long) groupIds.get(j);
							if (tmpGroupIds.contains(id)) {
								needUpdateReferenceCount = true;
								ContentProviderOperation.Builder builder = ContentProviderOperation
				                        .newInsert(RelationshipContract.CONTENT_URI);
								builder.withValue("group_id", id);
								builder.withValue("contact_id", contactId);
								ContentProviderOperation operation = builder.build();
								operationList.add(operation);
							}
							// Running pair counter: with 3 groupIds, i=2 and j=1 reports 7.
							this.publishProgress(groupIds.size() * i + j);
						}
						// At most one sync operation per contact, added only if at least one
						// insert was queued for it.
						if (needUpdateReferenceCount) {
							ContentProviderOperation operation = CardDataHelper.buildSyncOperation(c, 
									contactId, 3, true);
							if (operation != null) {
								operationList.add(operation);
							}
						}
					}
					// No insert reaches the provider before this call; an exception anywhere above
					// is caught below, returns false and skips the sync service.
					cr.applyBatch(ProviderConfig.authority, operationList);
					CardDataHelper.startSyncService(c);
					// Sets the bar to its maximum, since the loop's last report is one less, e.g.
					// 74 of 75 for 25 by 3.
					this.publishProgress(contactIds.size() * groupIds.size());
				} catch (Exception e) {
					CardUtils.logException("ProfileFragment",
							"add member to group fail,error msg:"
									+ e.getMessage(), e);
					return false;
				}
				return true;
			}
			// Null or empty lists end here with false, so the failure toast shows.
			return false;
		}
	}
