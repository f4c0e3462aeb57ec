/*
 * Serves cards, groups, card data rows, card-to-group links, accounts and a group-count table from
 * one SQLite database through content URIs. Query, update and delete pass the matched URI code to
 * buildSelection, which picks a table or a joined subquery plus a WHERE clause and then adds the
 * caller's selection and arguments. Most card and group list URIs are limited to the account id
 * stored under the "Account_ID" preference (default -1), and most hide rows whose sync_state marks
 * them deleted. Card and group inserts fill in the creation time, last-modified time, a generated
 * sync id and that account id when the caller leaves them out. Changes are announced with
 * ContentResolver notifications so cursors from query refresh, and applyBatch runs a whole batch
 * inside one transaction.
 */
package com.pelrofen.camcard.provider;

import android.content.ContentProvider;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class CamCardProvider extends ContentProvider{

    /**
     * Codes returned by the uri matcher for each supported uri.
     */
    private static final class UriType {
        /**
         * Each code must stay unique, because query, insert, update and buildSelection all
         * dispatch on the value the matcher returns.
         */
        static final int CARDS = 1;
        static final int CARDS_ONE = 2;
        static final int GROUPS = 3;
        static final int GROUPS_ONE = 4;
        static final int RELATIONSHIP = 5;
        static final int RELATIONSHIP_ONE = 6;
        static final int CONTACTSDATA = 7;
        static final int CONTACTSDATA_ONE = 8;
        static final int ACCOUNTS = 9;
        static final int ACCOUNTS_ONE = 10;
        static final int CONTACTSDATA_PERSON = 11;
        static final int CARDS_WITHOUT_OPERATIONLOG = 17;
        static final int GROUPS_WITHOUT_OPERATIONLOG = 18;
        static final int GROUPS_COUNT = 19;
        static final int PERSON_GROUP_NO_SYNC = 20;
        static final int QUERY_CARD_NOSYNC = 21;
        static final int DEF_ACCOUNT_DATA = 24;
        static final int CARDS_GETCARDSBYGROUP = 31;
        static final int CARDS_GETCARDNOTINGROUP = 32;
        static final int SEARCH = 33;
        static final int SEARCH_GROUP = 34;
        static final int CONTACTSDATA_GROUP = 38;
        static final int SEARCH_NO_GROUP = 35;
        static final int CARDS_GETCARDOUTSIDEGROUP = 36;
        static final int SEARCH_OUTSIDE_GROUP = 37;
    }

    /**
     * Set in onCreate and kept static so the static wrapSearchSelection and closeDatabase can
     * reach it; any call before onCreate finds it null.
     */
    public static CardDatabaseHelper dbHelper;
	/**
	 * Paths that are not registered match as NO_MATCH (-1); buildSelection then throws
	 * IllegalStateException, and insert throws SQLException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static{
        //cards table uri
        uriMatcher.addURI(ProviderConfig.authority, "cards", UriType.CARDS);
        // '#' matches only a segment of decimal digits, so the ids that buildSelection later reads
        // with getLastPathSegment and pastes into SQL are digit strings for these codes.
        uriMatcher.addURI(ProviderConfig.authority, "cards/#", UriType.CARDS_ONE);
        // 'sync' is a literal segment and does not clash with 'cards/#', because '#' needs digits.
        uriMatcher.addURI(ProviderConfig.authority, "cards/sync", UriType.CARDS_WITHOUT_OPERATIONLOG);
        uriMatcher.addURI(ProviderConfig.authority, "cards/group/#", UriType.CARDS_GETCARDSBYGROUP);
        uriMatcher.addURI(ProviderConfig.authority, "cards/not_in_group", UriType.CARDS_GETCARDNOTINGROUP);
        uriMatcher.addURI(ProviderConfig.authority, "cards/outside_group/#", UriType.CARDS_GETCARDOUTSIDEGROUP);
        
        //groups table uri
        uriMatcher.addURI(ProviderConfig.authority, "groups", UriType.GROUPS);
        uriMatcher.addURI(ProviderConfig.authority, "groups/#", UriType.GROUPS_ONE);
        uriMatcher.addURI(ProviderConfig.authority, "groups/sync", UriType.GROUPS_WITHOUT_OPERATIONLOG);
        //groups count uri
        uriMatcher.addURI(ProviderConfig.authority, "groups_count", UriType.GROUPS_COUNT);

        //contacts_data table uri
        uriMatcher.addURI(ProviderConfig.authority, "contacts_data", UriType.CONTACTSDATA);
        uriMatcher.addURI(ProviderConfig.authority, "contacts_data/#", UriType.CONTACTSDATA_ONE);
        uriMatcher.addURI(ProviderConfig.authority, "contacts_data/person/#", UriType.CONTACTSDATA_PERSON);
        uriMatcher.addURI(ProviderConfig.authority, "contacts_data/group/#", UriType.CONTACTSDATA_GROUP);
        //search uri
        uriMatcher.addURI(ProviderConfig.authority, "card_search", UriType.SEARCH);
        uriMatcher.addURI(ProviderConfig.authority, "card_search_group/#", UriType.SEARCH_GROUP);
        uriMatcher.addURI(ProviderConfig.authority, "card_search_no_group", UriType.SEARCH_NO_GROUP);
        //relationship table uri
        uriMatcher.addURI(ProviderConfig.authority, "relationship", UriType.RELATIONSHIP);
        uriMatcher.addURI(ProviderConfig.authority, "relationship/#", UriType.RELATIONSHIP_ONE);
        //accounts table uri
        uriMatcher.addURI(ProviderConfig.authority, "accounts", UriType.ACCOUNTS);
        uriMatcher.addURI(ProviderConfig.authority, "accounts/#", UriType.ACCOUNTS_ONE);
        //search uri
        uriMatcher.addURI(ProviderConfig.authority, "card_search", UriType.SEARCH);
        uriMatcher.addURI(ProviderConfig.authority, "card_search_group/#", UriType.SEARCH_GROUP);
        uriMatcher.addURI(ProviderConfig.authority, "card_search_no_group", UriType.SEARCH_NO_GROUP);
        // Matches card_search_outside_group followed by a numeric group id, which buildSelection
        // treats as the group to exclude.
        uriMatcher.addURI(ProviderConfig.authority, "card_search_outside_group/#", UriType.SEARCH_OUTSIDE_GROUP);
        
        // '-2' is a literal segment, not a placeholder, so only this exact path yields the code; a
        // '#' pattern would not match it because of the minus sign.
        uriMatcher.addURI(ProviderConfig.authority, "person/group/-2", UriType.PERSON_GROUP_NO_SYNC);
        
        uriMatcher.addURI(ProviderConfig.authority, "query_card/-2", UriType.QUERY_CARD_NOSYNC);
        
        // Answered in query from preferences alone, with no database access.
        uriMatcher.addURI(ProviderConfig.authority, "def_account_data", UriType.DEF_ACCOUNT_DATA);
        
	}
	
	/**
	 * Closes the shared helper only if onCreate has set it; the field stays assigned afterwards.
	 */
	public static void closeDatabase(){
		if(dbHelper != null){
			dbHelper.close();
		}
	}
	
	@Override
	public boolean onCreate() {
        // Stores the helper in the static field; returning true reports that the provider loaded.
        dbHelper = CardDatabaseHelper.getInstance(getContext());
		return true;
	}

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Stays null if SQLite raises an error, so callers then receive null instead of a cursor.
        Cursor cursor = null;
        QueryTarget target = new QueryTarget();
        int type = uriMatcher.match(url);
        // Checked before buildSelection, which has no case for this code and would throw.
        if (type == UriType.DEF_ACCOUNT_DATA) {
            MatrixCursor maCursor=new MatrixCursor(new String[] {
                "SETTING_MY_CARD_DEFAULT_ID"
            });
            // The cursor has one row holding the default card id preference as a string, or "-1"
            // when it is unset; projection, selection and sortOrder are ignored.
            maCursor.addRow(new String[] {
                String.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(
                        "setting_my_card_default_id",
                        -1L))
            });
            return maCursor;
        }
        try {
            // An IllegalStateException for an unknown URI is not caught here. A search selection
            // that fails to compile raises SQLiteException and ends in a null result.
            buildSelection(url, type, selection, target);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String groupBy = null;
            // Search tables join each card to all of its matching data rows, so grouping by
            // contact_id returns one row per card even when several data rows match.
            if(url.toString().contains("card_search")){
                groupBy = CardsContract.CONTACT_ID;
            }
            // Caller selectionArgs follow target.args. For contacts_data/group/4 with selection
            // 'data1 LIKE ?' and args {"%a%"}, the args become {"4", "%a%"}, matching the order of
            // the ? marks. For search codes target.selection is null, so the caller's args bind
            // the ? marks inside the table expression.
            cursor = db.query(target.table,
                    projection,
                    target.selection,
                    DatabaseUtils.appendSelectionArgs(target.args, selectionArgs),
                    groupBy,
                    null,  //having
                    sortOrder
                    );
            // Lets the cursor watch url, so the notifyChange calls in insert, update and delete
            // make it refresh.
            cursor.setNotificationUri(getContext().getContentResolver(), url);            
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
	public String getType(Uri uri) {
        Log.e("gettype", "provider");
        switch (uriMatcher.match(uri)) {
        case UriType.CARDS:
            // Derives the directory type by swapping the base type:
            // vnd.android.cursor.item/vnd.holder.label becomes
            // vnd.android.cursor.dir/vnd.holder.label.
            return CardsContract.CONTENT_ITEM_TYPE.replace(ContentResolver.CURSOR_ITEM_BASE_TYPE,
                    ContentResolver.CURSOR_DIR_BASE_TYPE);
        case UriType.CARDS_ONE:
            return CardsContract.CONTENT_ITEM_TYPE;
        // Only the two card codes have a type; every other URI throws here, including ones that
        // query serves.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}


    @Override
	public Uri insert(Uri url, ContentValues initialValues) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        
        // Account id given to new cards and groups that do not supply one; -1 when the preference
        // is unset.
        long def_account_id = prefs.getLong("Account_ID", -1L);
        
        Uri returnUri = null;
        SQLiteDatabase db;
        try {
            // If the database can't be opened, the method returns null instead of throwing.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return returnUri;
        }
        long rowId = 0;
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the defaults added below do not change the caller's
            // ContentValues; a null argument starts from empty values.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        switch (uriMatcher.match(url)) {
        case UriType.CARDS:
        case UriType.CARDS_ONE:
            // Each default is set only when absent, so a caller that supplies its own create date,
            // sync id, account or modified time keeps it.
            if (!values.containsKey(CardsContract.CARDS_CREATE_DATE)) {
                values.put(CardsContract.CARDS_CREATE_DATE, System.currentTimeMillis());
            }
            if(!values.containsKey(CardsContract.SYNC_CID))
            {
            	values.put(CardsContract.SYNC_CID, UuidGenerator.generateId());
            }
            if(!values.containsKey(CardsContract.SYNC_ACCOUNT_ID))
            {
            	values.put(CardsContract.SYNC_ACCOUNT_ID,def_account_id);
            }
            if(!values.containsKey(CardsContract.LAST_MODEFIDE_TIME))
            {
            	values.put(CardsContract.LAST_MODEFIDE_TIME, System.currentTimeMillis());
            }
            // SYS_CONTACT_ID is the null-column hack argument. SQLiteDatabase.insert returns -1 on
            // failure, which the rowId > 0 test filters out.
            rowId = db.insert(CardsContract.CONTACTS_TABLE, CardsContract.SYS_CONTACT_ID, values);
            if (rowId > 0) {
                returnUri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, rowId);
            }
            break;
            
        case UriType.GROUPS:
        case UriType.GROUPS_ONE:
            if (!values.containsKey(GroupsContract.CREATE_DATE)) {
                values.put(GroupsContract.CREATE_DATE, System.currentTimeMillis());
            }
            if(!values.containsKey(GroupsContract.LAST_MODEFIDE_TIME))
            {
            	values.put(GroupsContract.LAST_MODEFIDE_TIME, System.currentTimeMillis());
            }
            if(!values.containsKey(GroupsContract.SYNC_GID))
            {
            	values.put(GroupsContract.SYNC_GID, UuidGenerator.generateId());
            }
            if(!values.containsKey(GroupsContract.SYNC_ACCOUNT_ID))
            {
            	values.put(GroupsContract.SYNC_ACCOUNT_ID,def_account_id);
            }
            // GROUP_DESC serves as the null-column hack for groups.
            rowId = db.insert(GroupsContract.GROUPS_TABLE, GroupsContract.GROUP_DESC, values);
            if (rowId > 0) {
                returnUri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, rowId);
            }
            break;
        
        case UriType.CONTACTSDATA_PERSON:
            // The numeric id in contacts_data/person/<id> becomes contact_id and overrides any
            // value already supplied. Execution then continues into the general contacts_data
            // insert below.
            values.put(ContactsDataContract.CONTACT_ID, url.getLastPathSegment());
        case UriType.CONTACTSDATA:
        case UriType.CONTACTSDATA_ONE:
            rowId = db.insert(ContactsDataContract.CONTACTS_DATA_TABLE, null, values);
            if (rowId > 0) {
                returnUri = ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI, rowId);
            }
            break;  
            
        case UriType.RELATIONSHIP:
        case UriType.RELATIONSHIP_ONE:
            rowId = db.insert(RelationshipContract.RELATIONSHIP_TABLE, null, values);
            if (rowId > 0) {
                returnUri = ContentUris.withAppendedId(RelationshipContract.CONTENT_URI, rowId);
            }
            // Card lists filtered by group depend on this table, so observers of the cards URI are
            // notified in addition to the new row's URI.
            getContext().getContentResolver().notifyChange(CardsContract.CONTENT_URI, null);
            break;    
            
        case UriType.ACCOUNTS:
        case UriType.ACCOUNTS_ONE:
            rowId = db.insert(AccountsContract.ACCOUNTS_TABLE, null, values);
            if (rowId > 0) {
                returnUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, rowId);
            }
            break;
            
        default:
            // Any other code, including the search, count and sync URIs, cannot be inserted into.
            throw new SQLException("Failed to insert row into " + url);
        }
        // Notifies only when a row was written; returnUri stays null after a failed insert.
        if (returnUri != null) {
            getContext().getContentResolver().notifyChange(returnUri, null);
        }
        return returnUri;
	}


    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryTarget target = new QueryTarget();
        // Unlike query, this method lets errors from buildSelection or SQLite reach the caller.
        buildSelection(uri, uriMatcher.match(uri), selection, target);
        // A null combined selection, such as the relationship or accounts URI with no caller
        // selection, deletes every row of the table.
        int deleteCount = dbHelper.getWritableDatabase().delete(target.table, target.selection, DatabaseUtils.appendSelectionArgs(target.args, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        // This is a substring test on the table text, and 'contacts_data' also contains
        // 'contacts'. Deleting card data rows therefore refreshes the card and search observers
        // too.
        if (target.table.contains(RelationshipContract.RELATIONSHIP_TABLE) || target.table.contains(CardsContract.CONTACTS_TABLE)) {
            getContext().getContentResolver().notifyChange(CardsContract.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(CardSearchContract.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(CardSearchContract.searchGroupUri, null);
            getContext().getContentResolver().notifyChange(CardSearchContract.searchNoGroupUri, null);
            getContext().getContentResolver().notifyChange(CardSearchContract.searchOutsideGroupUri, null);
        }
        return deleteCount;
	}

    @Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        int type = uriMatcher.match(uri);
        QueryTarget target = new QueryTarget();
        buildSelection(uri, type, selection, target);
        // Only single-row group and card updates get last_modified_time stamped; for these two
        // codes values must not be null, because containsKey is called on it.
        if(type == UriType.GROUPS_ONE)
        {
        	if(!values.containsKey(GroupsContract.LAST_MODEFIDE_TIME))
        	{
        		values.put(GroupsContract.LAST_MODEFIDE_TIME, System.currentTimeMillis());
        	}
        }
        else if(type == UriType.CARDS_ONE)
        {
        	if(!values.containsKey(CardsContract.LAST_MODEFIDE_TIME))
        	{
        		values.put(CardsContract.LAST_MODEFIDE_TIME, System.currentTimeMillis());
        	}
        }
        // Caller args again follow target.args, so the CONTACTSDATA_GROUP group id binds first.
        int updateCount = dbHelper.getWritableDatabase().update(target.table, values, target.selection, DatabaseUtils.appendSelectionArgs(target.args, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        // A plain substring test: any URI under .../cards or .../contacts_data, such as cards/5 or
        // contacts_data/person/3, triggers the card and search notifications.
        if(uri.toString().contains(CardsContract.CONTENT_URI.toString()) ||
        		uri.toString().contains(ContactsDataContract.CONTENT_URI.toString()))
        {
	        getContext().getContentResolver().notifyChange(CardsContract.CONTENT_URI, null);
	        getContext().getContentResolver().notifyChange(CardSearchContract.CONTENT_URI, null);
	        getContext().getContentResolver().notifyChange(CardSearchContract.searchGroupUri, null);
	        getContext().getContentResolver().notifyChange(CardSearchContract.searchNoGroupUri, null);
	        getContext().getContentResolver().notifyChange(CardSearchContract.searchOutsideGroupUri, null);
        }
		return updateCount;
	}
	
	/**
	 * Fills target.table, target.selection and sometimes target.args for a matched URI code, and
	 * rejects other codes with IllegalStateException. Table-specific limits go into selWhere, and
	 * the caller's selection is ANDed on in parentheses at the end. Search codes are the
	 * exception: they embed the caller's clause in the table subquery and clear it.
	 */
	private void buildSelection(Uri uri, int type, String selection, QueryTarget target){
		String selWhere = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// Read on every call, so a change to the Account_ID preference applies to the next
		// request.
		long def_account_id = prefs.getLong("Account_ID", -1L);
		switch(type){
        case UriType.CARDS:
            // cards url no_sync_delete 
            if((selection == null) || (selection != null && 
                    !selection.contains(CardsContract.SYNC_ACCOUNT_ID))) {
                selWhere = CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE + " AND " +
                        CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
            }
            target.table = CardsContract.CONTACTS_TABLE;
            break;
        case UriType.CARDS_ONE:
            // The only filter is the id, so a single card is reachable whatever its account or
            // deletion state.
            selWhere = CardsContract._ID + "=" + uri.getLastPathSegment();
            target.table = CardsContract.CONTACTS_TABLE;
            break;
        case UriType.CARDS_WITHOUT_OPERATIONLOG:
        	 if((selection == null) || (selection != null && 
                     !selection.contains(CardsContract.SYNC_ACCOUNT_ID))) {
                 // Limits by account only, so rows marked deleted stay in the results.
                 selWhere = CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
             }
            target.table = CardsContract.CONTACTS_TABLE;
            break;
        case UriType.CARDS_GETCARDSBYGROUP:
        	// Matches cards whose _id appears as contact_id in relationship rows for the numeric
        	// group id at the end of the URI.
        	selWhere = CardsContract._ID + " IN( SELECT " + RelationshipContract.CONTACT_ID
            + " FROM " + RelationshipContract.RELATIONSHIP_TABLE
            + " WHERE " + RelationshipContract.GROUP_ID + "=" + uri.getLastPathSegment() + ")";
        	if(selection == null || (selection != null && 
            		!selection.contains(CardsContract.SYNC_ACCOUNT_ID))) {
        		selWhere += " AND " + CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE 
            			+ " AND " + CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
            }
            target.table = CardsContract.CONTACTS_TABLE;
            break;
        case UriType.CARDS_GETCARDNOTINGROUP:
            target.table = CardsContract.CONTACTS_TABLE;
            // Matches cards with no relationship row in any group. The account condition always
            // applies, and only the deleted-row filter depends on the caller's selection.
            selWhere = CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id + 
                    " AND " + CardsContract._ID + " NOT IN( SELECT " + RelationshipContract.CONTACT_ID
                    + " FROM " + RelationshipContract.RELATIONSHIP_TABLE + " GROUP BY " + 
                    RelationshipContract.CONTACT_ID + ")";
            if((selection == null) || (selection != null && 
                    !selection.contains(CardsContract.SYNC_ACCOUNT_ID))) {
                selWhere += " AND " + CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE;
            }
            break;
        case UriType.CARDS_GETCARDOUTSIDEGROUP:
        	target.table = CardsContract.CONTACTS_TABLE;
            // Matches cards not linked to the given group, which includes cards in other groups or
            // in none.
            selWhere = CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id + 
            	" AND " + CardsContract._ID + " NOT IN( SELECT " + RelationshipContract.CONTACT_ID
                + " FROM " + RelationshipContract.RELATIONSHIP_TABLE
                + " WHERE " + RelationshipContract.GROUP_ID + "=" + uri.getLastPathSegment() + ")";
        	if((selection == null) || (selection != null && 
                    !selection.contains(CardsContract.SYNC_ACCOUNT_ID))) {
                selWhere += " AND " + CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE + " AND "+
                		CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
            }
        	break;
        case UriType.SEARCH:
            // Checks the caller's clause and wraps it in parentheses before it is pasted into the
            // subquery's WHERE. A clause that does not compile on its own throws SQLiteException
            // here.
            selection = wrapSearchSelection(selection);
            // The table becomes a join. One side holds the live cards of the current account. The
            // other holds the listed columns of contacts_data rows that match the caller's clause,
            // ordered by is_primary from highest. The two are joined on contact_id = _id.
            target.table = "(SELECT *   FROM "
                    + CardsContract.CONTACTS_TABLE + " WHERE " + 
                    CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE + " AND " +
                    CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id + ")"
                    + " " + " JOIN (SELECT  "
                    + ContactsDataContract.DATA1 + ", "
                    + ContactsDataContract.DATA4 + ", "
                    + ContactsDataContract.DATA5 + ","
                    + ContactsDataContract.DATA6 + ","
                    + ContactsDataContract.DATA8 + ","
                    + ContactsDataContract.CONTENT_MIMETYPE + ","
                    + ContactsDataContract.DATA2 + ","
                    + ContactsDataContract.CONTACT_ID 
                    + "   from " + ContactsDataContract.CONTACTS_DATA_TABLE +
                    " WHERE " + selection + " ORDER BY " + ContactsDataContract.IS_PRIMARY + " DESC)" +
                    "ON " + ContactsDataContract.CONTACT_ID + " = " + CardsContract._ID;
            // Cleared so the final step leaves target.selection as selWhere, which is null, and
            // does not apply the clause a second time to the joined rows.
            selection = null;
            break;
        case UriType.SEARCH_GROUP:
            selection = wrapSearchSelection(selection);
            String groupId = uri.getLastPathSegment();
            // Same join as above, with the card side also limited to members of the numeric group
            // id from the URI.
            target.table = "(SELECT * FROM "
                    + CardsContract.CONTACTS_TABLE + " WHERE " + 
                    CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE + " AND " +
                    CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id +
                    " AND " + CardsContract._ID + " IN"
                    + "( SELECT " + RelationshipContract.CONTACT_ID
                    + " FROM " + RelationshipContract.RELATIONSHIP_TABLE
                    + " WHERE " + RelationshipContract.GROUP_ID + "=" + groupId + "))"
                    + " " + " JOIN (SELECT  "
                    + ContactsDataContract.DATA1 + ", "
                    + ContactsDataContract.DATA4 + ", "
                    + ContactsDataContract.DATA5 + ","
                    + ContactsDataContract.DATA6 + ","
                    + ContactsDataContract.DATA8 + ","
                    + ContactsDataContract.CONTENT_MIMETYPE + ","
                    + ContactsDataContract.DATA2 + ","
                    + ContactsDataContract.CONTACT_ID 
                    + "  from " + ContactsDataContract.CONTACTS_DATA_TABLE +
                    " WHERE " + selection + " ORDER BY " + ContactsDataContract.IS_PRIMARY + " DESC)" +
                    "ON " + ContactsDataContract.CONTACT_ID + " = " + CardsContract._ID;
            selection = null;
            break;
        case UriType.SEARCH_NO_GROUP:
            selection = wrapSearchSelection(selection);
            // Same join, with the card side limited to cards that have no relationship row at all.
            target.table = "(SELECT *   FROM "
                    + CardsContract.CONTACTS_TABLE + " WHERE " + 
                    CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE + " AND " +
                    CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id +
                    " AND " + CardsContract._ID + " NOT IN"
                    + "( SELECT " + RelationshipContract.CONTACT_ID
                    + " FROM " + RelationshipContract.RELATIONSHIP_TABLE
                    + " GROUP BY " + RelationshipContract.CONTACT_ID + "))"
                    + " " + " JOIN (SELECT "
                    + ContactsDataContract.DATA1 + ", "
                    + ContactsDataContract.DATA4 + ", "
                    + ContactsDataContract.DATA5 + ","
                    + ContactsDataContract.DATA6 + ","
                    + ContactsDataContract.DATA8 + ","
                    + ContactsDataContract.CONTENT_MIMETYPE + ","
                    + ContactsDataContract.DATA2 + ","
                    + ContactsDataContract.CONTACT_ID 
                    + "  from " + ContactsDataContract.CONTACTS_DATA_TABLE +
                    " WHERE " + selection + " ORDER BY " + ContactsDataContract.IS_PRIMARY + " DESC)" +
                    "ON " + ContactsDataContract.CONTACT_ID + " = " + CardsContract._ID;
            selection = null;
            break;
        case UriType.SEARCH_OUTSIDE_GROUP:
            selection = wrapSearchSelection(selection);
            String groupIdString = uri.getLastPathSegment();
            // Same join, with the card side limited to cards not linked to the given group.
            target.table = "(SELECT * FROM "
                    + CardsContract.CONTACTS_TABLE + " WHERE " + 
                    CardsContract.SYNC_DEL_STATE + "!=" + CardsContract.DELETE + " AND " +
                    CardsContract.SYNC_ACCOUNT_ID + "=" + def_account_id +
					" AND " + CardsContract._ID + " NOT IN"
					+ "( SELECT " + RelationshipContract.CONTACT_ID
					+ " FROM " + RelationshipContract.RELATIONSHIP_TABLE
					+ " WHERE " + RelationshipContract.GROUP_ID + "=" + groupIdString + "))"
					+ " " + " JOIN (SELECT  "
					+ ContactsDataContract.DATA1 + ", "
					+ ContactsDataContract.DATA4 + ", "
					+ ContactsDataContract.DATA5 + ","
					+ ContactsDataContract.DATA6 + ","
					+ ContactsDataContract.DATA8 + ","
					+ ContactsDataContract.CONTENT_MIMETYPE + ","
					+ ContactsDataContract.DATA2 + ","
					+ ContactsDataContract.CONTACT_ID 
					+ "  from " + ContactsDataContract.CONTACTS_DATA_TABLE +
					" WHERE " + selection + " ORDER BY " + ContactsDataContract.IS_PRIMARY + " DESC)" +
					"ON " + ContactsDataContract.CONTACT_ID + " = " + CardsContract._ID;
            selection = null;
            break;
        case UriType.GROUPS:
            // Groups follow the cards rule: only live rows of the current account are returned,
            // unless the caller's selection names sync_account_id.
            if((selection == null) || (selection != null && 
                    !selection.contains(GroupsContract.SYNC_ACCOUNT_ID))) {
                selWhere = GroupsContract.SYNC_DEL_STATE + "!=" + GroupsContract.DELETE 
                		+ " AND " + GroupsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
            }
            target.table = GroupsContract.GROUPS_TABLE;
            break;
        case UriType.GROUPS_ONE:
            selWhere = GroupsContract._ID + "=" + uri.getLastPathSegment();
            target.table = GroupsContract.GROUPS_TABLE;
            break;
        case UriType.GROUPS_WITHOUT_OPERATIONLOG:
        	if((selection == null) || (selection != null && 
                    !selection.contains(GroupsContract.SYNC_ACCOUNT_ID))) {
                // Limits by account only, so deleted groups stay visible.
                selWhere = GroupsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
            }
            target.table = GroupsContract.GROUPS_TABLE;
            break;
        case UriType.GROUPS_COUNT:
        	if((selection == null) || (selection != null && 
                    !selection.contains(GroupsContract.SYNC_ACCOUNT_ID))) {
                // groups_count is filtered by account only; no deleted-row condition is applied.
                selWhere = GroupsContract.SYNC_ACCOUNT_ID + "=" + def_account_id;
            }
            target.table = GroupsCountContract.GROUPS_COUNT_TABLE;
            break;
        case UriType.CONTACTSDATA_ONE:
            // The id from contacts_data/<id> is the only added limit; the plain contacts_data code
            // leaves selWhere null, so only the caller's clause applies.
            selWhere = ContactsDataContract._ID + "=" + uri.getLastPathSegment();
            // falls through to pick the table
        case UriType.CONTACTSDATA:
            target.table = ContactsDataContract.CONTACTS_DATA_TABLE;
            break;
        case UriType.CONTACTSDATA_PERSON:
            target.table = ContactsDataContract.CONTACTS_DATA_TABLE;
            selWhere = ContactsDataContract.CONTACT_ID + "=" + uri.getLastPathSegment();
            break;  
        case UriType.CONTACTSDATA_GROUP:
            target.table = ContactsDataContract.CONTACTS_DATA_TABLE;
            // The group id is bound as an argument, not pasted in. It comes first in target.args,
            // so the caller's selectionArgs come after it.
            selWhere = ContactsDataContract.CONTACT_ID + " IN( SELECT " + RelationshipContract.CONTACT_ID
                    + " FROM " + RelationshipContract.RELATIONSHIP_TABLE
                    + " WHERE " + RelationshipContract.GROUP_ID + "=?)";
            target.args = new String[] {uri.getLastPathSegment()};
            break;
        case UriType.RELATIONSHIP:
            // Relationship and account lists add no limit of their own.
            target.table = RelationshipContract.RELATIONSHIP_TABLE;
            break;    
        case UriType.ACCOUNTS:
            target.table = AccountsContract.ACCOUNTS_TABLE;
            break;
        case UriType.ACCOUNTS_ONE:
            // BaseColumns gives every contract the same _id column name, so this id filter works
            // on the accounts table.
            selWhere = ContactsDataContract._ID + "=" + uri.getLastPathSegment();
            target.table = AccountsContract.ACCOUNTS_TABLE;
            break;
        default:
            // Reached for unregistered paths (code -1) and for any code without a case above;
            // query answers DEF_ACCOUNT_DATA before it calls here.
            throw new IllegalStateException("Unknown URL" + uri);
        }
        // combine with the caller's selection
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(selWhere)) {
                target.selection = selWhere + " AND (" + selection + ")";
            } else {
                target.selection = selection;
            }
        } else {
            target.selection = selWhere;
        }
	}

    /**
     * Checks that the selection is a complete WHERE expression on its own
     * and returns it enclosed in parentheses for use inside a subquery.
     */
    private static String wrapSearchSelection(String selection) {
        // Compiling against contacts_data alone makes SQLite reject a malformed or unbalanced
        // clause, such as one that closes the subquery's parenthesis early. Compiling neither
        // binds nor runs the clause, so ? marks are accepted. A null selection compiles as WHERE
        // null and returns "(null)", which matches no data rows.
        SQLiteStatement statement = dbHelper.getWritableDatabase().compileStatement(
                "SELECT 1 FROM " + ContactsDataContract.CONTACTS_DATA_TABLE + " WHERE " + selection);
        statement.close();
        return "(" + selection + ")";
    }

    /**
     * a series of actions, a SQLiteDatabase Transaction  
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList operations) throws OperationApplicationException {
        SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
        // super.applyBatch applies each operation through this provider's insert, update and
        // delete and returns one result per operation. If any operation throws,
        // setTransactionSuccessful is skipped and endTransaction in finally rolls the batch back.
        sqldb.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            sqldb.setTransactionSuccessful();
            return result;
        } finally {
            sqldb.endTransaction();
        }
    }
  
}
