/*
 * Builds and migrates the SQLite schema for cards: a contacts table of card records, a
 * contacts_data table of per-card fields, groups, a relationship table joining cards to groups,
 * accounts, and a groups_count view that gives each group's member count. A fresh install runs
 * onCreate, which writes the version 2 schema directly. An existing version 1 database instead
 * goes through onUpgrade, which adds the version 2 columns and rebuilds the view. Triggers remove
 * the dependent rows when a card or a group is deleted.
 */
package com.pelrofen.camcard.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CardDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "camcard.db";
    /**
     * SQLiteOpenHelper compares this number with the stored one and calls onUpgrade when it is
     * higher, so each increase needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;
    static CardDatabaseHelper instance = null;

    /**
     * Creates the helper on the first call and returns that same object afterwards, so the Context
     * passed on any later call is ignored.
     */
    public static CardDatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new CardDatabaseHelper(ctx);
        }
        return instance;
    }

    public CardDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database has no schema yet, so a schema change made
     * here must also be made in onUpgrade, or upgraded installs will differ from fresh ones.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        // A new card gets recognize_state 4, sync_account_id -1 and sync_state 1 unless the insert
        // sets them; sync_account_id refers to accounts._id.
        db.execSQL("CREATE TABLE contacts ("
                + "_id INTEGER PRIMARY KEY,"
                + "sort_name_pinyin TEXT,"
                + "sort_comapny_pinyin TEXT,"
                + "sys_contact_id TEXT,"
                + "created_date INTEGER,"
                + "last_modified_time INTEGER,"
                + "recognize_state INTEGER DEFAULT 4,"
                + "batch_gray_data TEXT,"
                + "card_source INTEGER, "
                + "sync_source_id TEXT,"
                + "sync_account_id INTEGER REFERENCES accounts(_id) DEFAULT -1,"
                + "sync_cid TEXT,"
                + "sync_timestamp INTEGER,"
                + "sync_state INTEGER DEFAULT 1,"
                + "sync_extra_state INTEGER DEFAULT 0,"
                + "sync_revision INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_account ON contacts ( "
                + "sync_account_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_name ON contacts ( "
                + "sort_name_pinyin);");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_company ON contacts ( "
                + "sort_comapny_pinyin);");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_date ON contacts ( "
                + "created_date);");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_state ON contacts ( "
                + "sync_state);");
        // Deleting a contact also deletes its contacts_data rows and its group memberships,
        // matched on contact_id = old._id, so callers need not clear them first.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS contacts_cleanup DELETE ON contacts "
                + " BEGIN"
                + " DELETE FROM contacts_data"
                + " WHERE contact_id = old._id;"
                + "DELETE FROM relationship"
                + " WHERE contact_id = old._id;"
                + "END");
        
        // Each row is one field of a card, tied to it by contact_id and typed by the integer
        // content_mimetype; for example, the kind 12 rows written at capture keep image paths in
        // data1, data2 and data5.
        db.execSQL("CREATE TABLE contacts_data ("
                + "_id INTEGER PRIMARY KEY,"
                + "contact_id INTEGER REFERENCES contacts(_id),"
                + "content_mimetype INTEGER,"
                + "is_primary INTEGER DEFAULT 0,"
                + "data1 TEXT,"
                + "data2 TEXT,"
                + "data3 TEXT,"
                + "data4 TEXT,"
                + "data5 TEXT,"
                + "data6 TEXT,"
                + "data7 TEXT,"
                + "data8 TEXT,"
                + "data9 TEXT,"
                + "data10 TEXT,"
                + "data11 TEXT,"
                + "data12 TEXT,"
                + "data13 TEXT,"
                + "data14 TEXT,"
                + "data15 TEXT,"
                + "data16 TEXT,"
                + "data17 TEXT,"
                + "data18 TEXT,"
                + "last_modified_time INTEGER,"
                + "dirty INTEGER,"
                + "sync1 TEXT,"
                + "sync2 TEXT);"
                );
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_data_index_cid ON contacts_data ( "
                + "contact_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_data_index_type ON contacts_data ( "
                + "content_mimetype);");
        
        // is_visible defaults to 0 and sync_state to 1; group_index is the value that groups_count
        // exposes as group_view_index.
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY,"
                + "group_icon TEXT,"
                + "group_name TEXT,"
                + "group_desc TEXT,"
                + "group_pwd TEXT,"
                + "group_create_date INTEGER,"
                + "is_visible INTEGER DEFAULT 0,"
                + "last_modified_time INTEGER,"
                + "sync_timestamp INTEGER,"
                + "sync_state INTEGER DEFAULT 1,"
                + "sync_extra_state INTEGER DEFAULT 0,"
                + "sync_account_id INTEGER REFERENCES accounts(_id),"
                + "sync_gid TEXT,"
                + "sync_version INTEGER,"
                + "should_sync INTEGER,"
                + "cate_extra_data1 INTEGER,"
                + "group_index INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS group_index_account ON groups ( "
                + "sync_account_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS group_index_state ON groups ( "
                + "sync_state);");
        // Deleting a group removes its membership rows and passes old.group_icon to _DELETE_FILE,
        // which is not a built-in SQLite function, so it has to be defined on the connection for
        // the delete to run.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS groups_cleanup DELETE ON groups"
                + " BEGIN"
                + " DELETE FROM relationship"
                + " WHERE group_id = old._id;"
                + "SELECT _DELETE_FILE(old.group_icon);"
                + "END");
        
        // The composite primary key lets a given card join a given group only once; inserting the
        // same pair again fails with a constraint error.
        db.execSQL("CREATE TABLE relationship ("
                + "group_id INTEGER REFERENCES groups(_id),"
                + "contact_id INTEGER REFERENCES contacts(_id), "
                + "PRIMARY KEY (group_id,"
                + "contact_id));"
                );
        db.execSQL("CREATE INDEX IF NOT EXISTS relation_index ON relationship ( "
                + "group_id);");
        
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY,"
                + "account_name TEXT,"
                + "account_pwd TEXT,"
                + "account_state INTEGER DEFAULT 0,"
                + "data_revision INTEGER DEFAULT 0,"
                + "data_revision2 INTEGER DEFAULT 0,"
                + "group_revision INTEGER DEFAULT 0,"
                + "def_mycard INTEGER DEFAULT -1,"
                + "def_mycard_sid TEXT ,"
                + "def_mcard_time INTEGER ,"
                + "def_mcard_sync_time INTEGER,"
                + "sync_time INTEGER ,"
                + "msg_num INTEGER,"
                + "account_uid TEXT,"
                + "account_sns_token TEXT,"
                + "account_sns_uid TEXT,"
                + "account_type TEXT);");

        // The LEFT OUTER JOIN keeps groups that have no members, and COUNT(relationship.group_id)
        // counts only matched rows, so such a group shows COUNT 0. Because sync_state<>2 sits in
        // the ON clause and not in WHERE, a group with sync_state 2 is still listed, also with
        // COUNT 0.
        db.execSQL(
                "CREATE VIEW groups_count" +
                " AS SELECT " +
                "_id AS _id," +
                "sync_gid AS sync_group_id," +
                "group_name AS group_name," +
                "group_desc AS group_desc," +
                "sync_account_id AS sync_account_id," +
                "group_index AS group_view_index," +
                "COUNT(relationship.group_id)" +
                " AS COUNT" +
                " FROM groups" +
                " LEFT OUTER JOIN relationship" +
                " ON (_id=group_id AND sync_state<>2 )" +
                " GROUP BY _id"
                );
    }
    
    /**
     * Only the step from version 1 to 2 does anything; every other pair of versions, including a
     * jump of more than one, leaves the schema as it is.
     */
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(DATABASE_NAME, "onUpgrade" + ",oldVersion=" + oldVersion
                + ",newVersion=" + newVersion);
        if (newVersion == oldVersion + 1) {
            if (oldVersion == 1
                    && newVersion == 2) {
                // add columns to accounts table
                String alterSql = "ALTER TABLE accounts ADD COLUMN account_type TEXT";
    
                // These statements add the accounts, contacts and groups columns that onCreate's
                // version 2 schema has and a version 1 database lacks.
                db.execSQL(alterSql);
                alterSql = "ALTER TABLE accounts ADD COLUMN account_sns_token TEXT";
                db.execSQL(alterSql);
                alterSql = "ALTER TABLE accounts ADD COLUMN account_sns_uid TEXT";
                db.execSQL(alterSql);
                alterSql = "ALTER TABLE accounts ADD COLUMN def_mcard_sync_time INTEGER";
                db.execSQL(alterSql);
                // add a column to contacts table
                alterSql = "ALTER TABLE contacts ADD COLUMN sync_source_id TEXT";
                db.execSQL(alterSql);
                // add group_index to groups table and init it with cate_extra_data1
                alterSql = "ALTER TABLE groups ADD group_index INTEGER";
                db.execSQL(alterSql);
                // Existing groups copy cate_extra_data1 into the new column, so a group with
                // cate_extra_data1 3 gets group_index 3 and not NULL.
                alterSql = "UPDATE groups set group_index=cate_extra_data1";
                db.execSQL(alterSql);
                // The view is dropped and rebuilt with the same text as in onCreate, so upgraded
                // and fresh databases share one definition; DROP VIEW without IF EXISTS needs the
                // view to be present.
                db.execSQL("DROP VIEW groups_count");
                db.execSQL(
                        "CREATE VIEW groups_count" +
                        " AS SELECT " +
                        "_id AS _id," +
                        "sync_gid AS sync_group_id," +
                        "group_name AS group_name," +
                        "group_desc AS group_desc," +
                        "sync_account_id AS sync_account_id," +
                        "group_index AS group_view_index," +
                        "COUNT(relationship.group_id)" +
                        " AS COUNT" +
                        " FROM groups" +
                        " LEFT OUTER JOIN relationship" +
                        " ON (_id=group_id AND sync_state<>2 )" +
                        " GROUP BY _id"
                        );
            }
        }
    }
}
