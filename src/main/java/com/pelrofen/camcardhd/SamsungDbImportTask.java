/*
 * Imports cards from a separate SQLite database file into the app's content providers as a
 * background task, shown behind a spinner dialog the user cannot cancel. importInBackground opens
 * the file, runs importContacts, then deletes the file and sets a preference flag; any exception
 * that reaches it gives false. importContacts first maps old group ids to new ones through
 * importGroups. For each contact it then builds an operation list whose index 0 is the card
 * insert, followed by data, image, template and relationship inserts that take contact_id from
 * that first result. It applies each card's list as one batch, and onPostExecute reloads the group
 * loader and dismisses the dialog.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.sync.FileSyncAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class SamsungDbImportTask extends AsyncTask<Void, Void, Boolean>{

	/**
	 * Owning activity; supplies the context, content resolver and strings, plus the browse state
	 * that is reloaded when the import ends.
	 */
	final MainActivity activity;
	/**
	 * Created in onPreExecute on the UI thread and dismissed in finishImport; it stays null if
	 * onPreExecute has not run, which finishImport checks.
	 */
	private ProgressDialog progressDialog;
	SamsungDbImportTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishImport(result);
	}

	/**
	 * Runs on the UI thread after the background work; the group list is reloaded whatever result
	 * is, and any exception from dismiss is swallowed.
	 */
	protected void finishImport(Boolean result) {
		activity.browseState.reloadGroupLoader();
		if(progressDialog != null && progressDialog.isShowing()){
			try{
				progressDialog.dismiss();
			}catch(Exception ex){
				
			}
		}
	}

	@Override
	protected void onPreExecute() {
		// Set non-cancelable, so it stays up until finishImport dismisses it.
		progressDialog =  new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.a_main_msg_importing));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return importInBackground(params);
	}

	/**
	 * Per-card batch failures are caught inside importContacts and do not change the result; only
	 * an exception that escapes (opening, querying, parsing a template number, deleting, writing
	 * the flag) returns false, and then the file is not deleted and the flag is not set.
	 */
	protected Boolean importInBackground(Void... params) {
		boolean succeed = false;
		try{
			ActionLogger.logAction(2051);
			// Closed in the finally block below even when importContacts throws.
			SQLiteDatabase db = activity.openOrCreateDatabase("camcardpad.db", MainActivity.MODE_PRIVATE, null);
			if(db != null){
				try{
					importContacts(db);
				}finally{
					db.close();
				}
			}
			
			// Reached only when the import returned normally, so an exception leaves the source
			// file in place.
			activity.deleteDatabase("camcardpad.db");
			// commit() writes synchronously, which runs here on the background thread rather than
			// the UI thread.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("setting_has_import_sumsung_db", true).commit();

			succeed = true;
		}catch(Exception e){
			succeed = false;
		}
		return succeed;
	}
	
	/**
	 * Returns the highest group_index among groups whose sync_gid is not 'MyCards', or 0 when
	 * there are none; rows come sorted ascending, so the last row holds the maximum, e.g. indices
	 * 1, 2, 5 give 5.
	 */
	public int getMaxGroupIndex(Context context){
		int maxIndex = 0;
		Cursor cursor = context.getContentResolver().query(GroupsContract.CONTENT_URI,
				new String[]{"group_index"},"sync_gid<>'MyCards'",null,"group_index ASC");
		if(cursor != null) {
			if(cursor.moveToLast()){
				maxIndex = cursor.getInt(0);
			}
			cursor.close();
		}
		return maxIndex;
	}
	/**
	 * 
	 * @param db
	 * @return key:old group id in db,value:the new group id in camcard
	 */
	public HashMap importGroups(SQLiteDatabase db, long myAccountId){
		// Returns null when db is null or the query gives no cursor, so callers must accept a null
		// map. Groups are read in name order and new ones take indices after the current maximum,
		// e.g. with a maximum of 5 the first imported group gets 6 and the next 7.
		if(db != null){
			ContentResolver contentResolver = activity.getContentResolver();
			int maxIndex = getMaxGroupIndex(activity);
			long myCardId = -1;
			Cursor groupCursor = db.query("groups", null, null, null, null, null, "group_name");
			if(groupCursor != null) {
				ContentValues values = new ContentValues();
				HashMap map = new HashMap();
				int contactIndex = groupCursor.getColumnIndex("_id");
				int nameIndex = groupCursor.getColumnIndex("group_name");
				while(groupCursor.moveToNext()){
					// Stored as a Long key through autoboxing, which matches the Long lookup in
					// importRelationships; a key of another boxed type would never match.
					long groupId = groupCursor.getLong(contactIndex);
					String name = groupCursor.getString(nameIndex);
					CardUtils.logInfo("MainActivity", "import sumsung db,group:"+name);
					// The old 'My Card' group is not recreated: its old id maps to the existing
					// my-card id, and stays unmapped when that id is not positive.
					if("My Card".equals(name)){
						///mycard book is default
						myCardId = CardDataHelper.getMyCardId(contentResolver);
						if(myCardId > 0){
							map.put(groupId, myCardId);
						}
						continue;
					}
					values.put("group_name",name);
					maxIndex ++;
					values.put("group_index", maxIndex);;
					Uri result = contentResolver.insert(GroupsContract.CONTENT_URI, values);
					if(result != null) {
						long camcardId = ContentUris.parseId(result);
						CardUtils.logDebug("MainActivity", "group map:"+groupId+","+camcardId+","+name);
						if (camcardId>0) {
							map.put(groupId, camcardId);
						}
						
					}
					// values is reused for every group, so it is cleared after each insert.
					values.clear();
				}
				groupCursor.close();
				return map;
				
			}
		}
		return null;
		
	}

	/**
	 * Without an account id preference the cards are tagged with -1, and images go under the
	 * 'noaccount@default' folder of the base directory.
	 */
	private void importContacts(SQLiteDatabase db) {
		CardUtils.logInfo("MainActivity", "start import sumsung db...");
		long accountId = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getLong("Account_ID", -1);
		String accountUID =  PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("Account_UID", "noaccount@default");
		String cardPath = CardUtils.baseDir + accountUID + "/";
		FileSyncAdapter syncAdapter = FileSyncAdapter.getInstance(cardPath, CardUtils.backupDir);
		String imagePath = cardPath;
		// Built before the contact loop so relationships can map old group ids; a null result is
		// treated by importRelationships as having no mappings.
		HashMap groupMap = importGroups(db, accountId);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = null;
		Cursor backup = db.query("contacts", null, null, null, null, null, null);
		// Counts every visited row, skipped ones included, so log messages number rows by cursor
		// position rather than by imported cards.
		int count = 0;
		String tmpCardPath = null;
		if (backup != null) {
			CardUtils.logInfo("MainActivity", "import sumsung db,has cards:"+backup.getCount());
			if(backup.moveToFirst()){
				int idIndex = backup.getColumnIndex("_id"); //contact_id
				int titlePinyinNameIndex = backup.getColumnIndex("title_name_pinyin");
				int titleCompanyPinyinIndex = backup.getColumnIndex("company_name_pinyin");
				int mainFaceIndex = backup.getColumnIndex("head_img");
				int mainThumbnailIndex = backup.getColumnIndex("thumb_img");
				int cardPathIndex = backup.getColumnIndex("trim_img");
				int backPathIndex = backup.getColumnIndex("backside_img");
				int createDateIndex = backup.getColumnIndex("created_date");
				
				int recognizeStateIndex = backup.getColumnIndex("batch_mode_recognize_state");
				
				int isDeletedIndex = backup.getColumnIndex("is_deleted");
				int templateIdIndex = backup.getColumnIndex("template");
				int cardRotationIndex = backup.getColumnIndex("card_rotation");
				int backRotationIndex = backup.getColumnIndex("back_rotation");
				ContentValues cv = new ContentValues();
				// A continue inside this do-while jumps to the moveToNext condition, so skipped
				// rows still advance the cursor.
				do{
					String name = null;
					count ++;
					int mainID = backup.getInt(idIndex);
					boolean isDeleted = (backup.getInt(isDeletedIndex) == 0 ? false : true);
					if(isDeleted){
						continue;
					}
					String tpPath = backup.getString(cardPathIndex);
					String templateId = backup.getString(templateIdIndex);
					// cards with neither an image nor a template are skipped
					if(TextUtils.isEmpty(tpPath) && TextUtils.isEmpty(templateId)){
						continue;
					}
					
					String titlePinyinName = backup.getString(titlePinyinNameIndex);
					String companyPinyin = backup.getString(titleCompanyPinyinIndex);
					String mainFace = backup.getString(mainFaceIndex);
					String mainThumbnail = backup.getString(mainThumbnailIndex);
					
					String backPath = backup.getString(backPathIndex);
					String backRelativePath = null;
					long createDate = backup.getLong(createDateIndex);
					int cardRotation = backup.getInt(cardRotationIndex);
					int backRotation = backup.getInt(backRotationIndex);
					int action = backup.getInt(recognizeStateIndex);
					cv.clear();
					cv.put("sort_name_pinyin", titlePinyinName);
					cv.put("sort_comapny_pinyin", companyPinyin);
					// A missing, zero or negative creation date is replaced by the current time.
					if(createDate <= 0){
						createDate = System.currentTimeMillis();
					}
					cv.put("created_date", createDate);
					cv.put("recognize_state", action);
					cv.put("sync_account_id", accountId);
					// This card insert must be the first operation in the list, because every
					// later insert for the card fills contact_id by back-referencing index 0.
					builder = ContentProviderOperation.newInsert(CardsContract.CONTENT_URI);
					
					builder.withValues(cv);

					operationList.add(builder.build());
					cv.clear();
					
										
					String imageName;
					String imageRelatedPath;
					
					// Without a template, the front image is moved into the account card folder
					// and registered with the sync adapter; data1 then holds the tmpDir path with
					// the same file name and data2 the full card path. With a template the image
					// is only moved into tmpDir, and data2 stays unset because tmpCardPath is
					// null.
					if(TextUtils.isEmpty(templateId)){
						imageName = CardUtils.moveCardImage(tpPath, null, imagePath);
						if(!TextUtils.isEmpty(imageName)){
							tmpCardPath = imagePath + imageName;
							if(syncAdapter != null){
								syncAdapter.addLocalFile(accountUID, imageName);
							}
							imageName = CardUtils.tmpDir + imageName;
						}
						
					} else {
						imageName = moveFileTo(tpPath, CardUtils.tmpDir);
					}
					// moveFileTo returns null for a null or missing thumbnail, so data5 can be
					// null.
					imageRelatedPath = moveFileTo(mainThumbnail, CardUtils.cacheDir);
					cv.put("content_mimetype", 12);
					cv.put("data1", imageName); //imagePath
					cv.put("data5", imageRelatedPath); //thumbnail
					cv.put("data4", cardRotation);
					
					if(!TextUtils.isEmpty(tmpCardPath)){
						cv.put("data2", tmpCardPath);
					}
					
					addInsertOperation(operationList, cv);
					cv.clear();
					if(!TextUtils.isEmpty(templateId)){
						CardUtils.logInfo("MainActivity", "templateID:"+templateId);
						// The stored template value is an index into templateIds, so it must parse
						// to 0, 1 or 2; anything else throws and ends the whole import through the
						// catch in importInBackground.
						templateId = templateIds[Integer.parseInt(templateId)];
						CardUtils.logInfo("MainActivity", "templateID:"+templateId);
						cv.put("content_mimetype", 14);
						cv.put("data1", templateId);
						addInsertOperation(operationList, cv);
					}
					
					cv.clear();
					// A back image is added as mimetype 13 only when moveCardImage returns a name;
					// otherwise the back side is left out.
					if(!TextUtils.isEmpty(backPath)){
						name = CardUtils.moveCardImage(backPath, null, imagePath);
						if(!TextUtils.isEmpty(name)){
							backRelativePath = imagePath + name;
							if(syncAdapter != null){
								syncAdapter.addLocalFile(accountUID, name);
							}
							backPath = CardUtils.tmpDir + name;
							cv.put("content_mimetype", 13);
							cv.put("data2", backRelativePath);
							cv.put("data1", backPath);
							cv.put("data4", backRotation);
							addInsertOperation(operationList, cv);
						}
					}
					
					cv.clear();
					if(!TextUtils.isEmpty(mainFace)){
						
						mainFace = moveFileTo(mainFace, CardUtils.cacheDir);
						cv.put("content_mimetype", 15);
						cv.put("data1", mainFace); //face
						addInsertOperation(operationList, cv);
					}
					// Both append after the card insert, so their back references still point at
					// index 0.
					importContactData(db, operationList, mainID); //import extra data.
					importRelationships(db, operationList, mainID, groupMap);
					// Reset so that a later card with a template does not reuse this card's front
					// image path.
					tmpCardPath = null;
					
					// Each card is its own batch; a failure is logged and the loop goes on with
					// the next card.
					try{
						activity.getContentResolver().applyBatch(ProviderConfig.authority, operationList);
						CardUtils.logInfo("MainActivity", count+" card is imported!");
					}catch(Exception e){
						CardUtils.logException("MainActivity", count+" imported fail", e);
					}
					// Clearing is required so that the next card's insert lands at index 0 again.
					operationList.clear();
				}while(backup.moveToNext());
			}
			backup.close();
			// Sync starts after the whole cursor has been processed, even if some batches failed.
			CardDataHelper.startSyncService(activity);
		}
	}
	/**
	 * Adds one relationship insert per old group membership, taking contact_id from operation 0 of
	 * the batch; memberships whose old group has no positive mapped id are skipped.
	 */
	public void importRelationships(SQLiteDatabase db,ArrayList list,int contactId, HashMap groupMap){
		Cursor c = db.query("relationship", null, "contact_id="+contactId, null, null, null, null);
		if(c != null){
			int groupIdIndex = c.getColumnIndex("group_id");
			while(c.moveToNext()){
				long groupId = c.getLong(groupIdIndex);
				CardUtils.logDebug("MainActivity", "old relationship:"+contactId+","+groupId);
				// groups that were not imported have no mapping
				Long mappedGroupId = groupMap != null ? (Long) groupMap.get(groupId) : null;
				long newGroupId = mappedGroupId != null ? mappedGroupId : 0;
				CardUtils.logDebug("MainActivity", "new relationship:"+contactId+","+newGroupId);
				if(newGroupId > 0 ){
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(RelationshipContract.CONTENT_URI);
					builder.withValue("group_id",newGroupId);
					builder.withValueBackReference("contact_id", 0);
					list.add(builder.build());
				}
			}
			c.close();
		}
	}
	/**
	 * Turns the old contact's data rows into inserts for the new data table, translating mimetype
	 * numbers, types and column layouts per kind; the branches below test the old mimetype number,
	 * not the translated one.
	 */
	public void importContactData(SQLiteDatabase db,ArrayList list,long contactId){
		if(db != null){
			Cursor extra = db.query("contacts_data", null, "contact_id="+contactId, null, null, null, null);
			if(extra != null){
				int dataIndex = extra.getColumnIndex("data1");
				int typeIndex = extra.getColumnIndex("data2");
				int labelIndex = extra.getColumnIndex("data3");
				String memo = "";
				ContentValues cv = new ContentValues();
				while(extra.moveToNext()){
					cv.clear();
					int minetype = extra.getInt(extra
							.getColumnIndex("content_mimetype"));
					// mimetypes 7, 8 and 9 are numbered differently in the old database
					if(minetype == 7){
						cv.put("content_mimetype", 8);
					}else if(minetype == 8){
						cv.put("content_mimetype", 9);
					}else if(minetype == 9){
						cv.put("content_mimetype", 7);
					}else{
						cv.put("content_mimetype", minetype);
					}
					
					String data = extra.getString(dataIndex);
					int type = extra.getInt(typeIndex);
					String label = extra.getString(labelIndex);
					CardUtils.logDebug("MainActivity", contactId+","+minetype+","+data+","+type+","+label);
					
					// Old type 0 stays 0, types 1 to 7 shift up by one (e.g. 3 becomes 4), and 8
					// or more become 0, with old 8 and 9 getting a fixed label instead; the label
					// is also copied to data5 below.
					if(minetype ==6){
						int newType = 0;
						if(type == 0) {
							newType = type;
						} else if (type >= 8){
							newType = 0;
						} else {
							newType = type+1;
						}
						
						cv.put("data2", newType);
						if(type == 8){
							label = "NetMeeting";
						}else if(type == 9){
							label = activity.getString(R.string.menu_other);
						}
					}else if(minetype == 5){
						// Old type 4 becomes 1; other types pass through unchanged.
						if(type == 4){
							type = 1;
						}
						cv.put("data2", type);
					}else if(minetype == 10){
						//社交网络，类型要转换
						Resources res = activity.getResources();
						
						Configuration conf = res.getConfiguration();
						Locale local = conf.locale;
						
						String language = local.getLanguage();
						CardUtils.logInfo("MainActivity", "language:" + language + "," + local);
						// Only for Chinese or German locales: types 1 and 2 swap, 3 becomes 15,
						// and 4 becomes 0 with a fixed label; other types and other locales keep
						// the old number.
						if("zh".equalsIgnoreCase(language) || "de".equalsIgnoreCase(language)){
							switch(type){
							case 0:
								break;

							case 1:
								type = 2;
								
								break;
							case 2:
								type = 1;
								
								break;
							case 3:
								type = 15;
								break;
							case 4:
								type = 0; //Tencent weibo
								label = activity.getString(R.string.a_sns_tencent_weibo);
								break;
							}
						}
						cv.put("data2", type);
					}else{
						cv.put("data2", type);
					}
					cv.put("data3", label);
					if(minetype == 6){
						cv.put("data5", label);
					}
					if(minetype == 10){
						// The stored value is passed through getSnsAccount before it is inserted.
						data = CardUtils.getSnsAccount(data);
					}
					cv.put("data1", data);
					// Overwrites the type and label set above with the raw old columns and remaps
					// the rest; old data8 and data7 are joined into data7, e.g. 'A' and 'B' give
					// 'AB', and when one is null the other is used alone.
					if(minetype == 1){
						cv.put("data3", extra.getString(extra.getColumnIndex("data3")));
						cv.put("data2", extra.getString(extra.getColumnIndex("data2")));
						cv.put("data5", extra.getString(extra.getColumnIndex("data5")));
						cv.put("data4", extra.getString(extra.getColumnIndex("data4")));
						cv.put("data6", extra.getString(extra.getColumnIndex("data6")));
						String oldData8 = extra.getString(extra.getColumnIndex("data8"));
						String oldData7 = extra.getString(extra.getColumnIndex("data7"));
						cv.put("data7", oldData8 == null ? oldData7 : (oldData7 == null ? oldData8 : oldData8 + oldData7));
						cv.put("data8", extra.getString(extra.getColumnIndex("data9")));
					}else if(minetype == 3){
						cv.put("data6", extra.getString(extra.getColumnIndex("data7")));
						cv.put("data9", extra.getString(extra.getColumnIndex("data10")));
						cv.put("data8", extra.getString(extra.getColumnIndex("data9")));
						cv.put("data7", extra.getString(extra.getColumnIndex("data8")));
						cv.put("data4", extra.getString(extra.getColumnIndex("data4")));
						cv.put("data5", extra.getString(extra.getColumnIndex("data5")));
					}else if(minetype == 4){
						// Rotates old data4, data5 and data6 into data6, data4 and data5, and
						// moves old data9 to data7.
						cv.put("data6", extra.getString(extra.getColumnIndex("data4")));
						cv.put("data4", extra.getString(extra.getColumnIndex("data5")));
						cv.put("data5", extra.getString(extra.getColumnIndex("data6")));
						cv.put("data7", extra.getString(extra.getColumnIndex("data9")));
					} else if(minetype == 8){
						// notes are joined and inserted once after the loop
						if(!TextUtils.isEmpty(memo)){
							memo += " "+data;
						}else{
							memo = data;
						}
						continue;
					}
					addInsertOperation(list, cv);
				}
				extra.close();
				// All old note rows of the contact become one row with mimetype 9, the translated
				// note number; e.g. notes 'a' and 'b' give 'a b'.
				if(!TextUtils.isEmpty(memo)){
					cv.clear();
					cv.put("content_mimetype", 9);
					cv.put("data1", memo);
					addInsertOperation(list, cv);
				}
			}
		}
	}
	/**
	 * Each insert takes contact_id from the result of operation 0 in the same batch, so it is only
	 * valid in a list whose first entry is the card insert. The returned builder has already been
	 * built and added to the list.
	 */
	public ContentProviderOperation.Builder addInsertOperation(ArrayList operationList, ContentValues values){
		ContentProviderOperation.Builder builder;
		builder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
		builder.withValues(values);
		builder.withValueBackReference(
				"contact_id",
				0);

		operationList.add(builder.build());
		return builder;
	}

	/**
	 * Returns null when src is null or no file exists there; otherwise it returns desDir joined
	 * with the source file name, whether or not renameTo succeeded. desDir is concatenated
	 * directly, so it must end with a separator.
	 */
	public String moveFileTo(String src, String desDir){
		String path = null;
		if(src != null){
			File file = new File(src);
			if(file.exists()){
				path = desDir + CardUtils.getFileName(src);
				File destFile = new File(path);
				boolean renameRet = file.renameTo(destFile);
				CardUtils.logDebug("MainActivity", "rename to "+destFile+",result="+renameRet);
			}
		}
		return path;
	}




	/**
	 * Indexed by the numeric template value from the old contacts table, so old values 0, 1 and 2
	 * select these entries in this order.
	 */
	private String[] templateIds = {"uytwjy65dx84gf87hfr3lp6f", "xopw2344f24342fOFEWo3289", "y63bmk85shygf48pzcse3UHG"};


}
