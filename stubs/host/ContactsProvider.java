package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the phone's contacts provider (Robolectric has none), registered by {@link Device}:
 * the first path segment (raw_contacts, data, contacts, groups) names a table whose columns grow
 * with what is written.
 */
public class ContactsProvider extends ContentProvider {
    public SQLiteDatabase db;
    /** When set, every batch fails as a full or broken contacts store would. */
    public boolean failing;

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        if (failing) {
            throw new OperationApplicationException("failing");
        }
        return super.applyBatch(operations);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri, Iterable<String> columns) {
        String t = uri.getPathSegments().get(0);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY, data1, data2,"
                + " data3, data4, data5, data6, data7, data8, data9, data10, data15, mimetype, raw_contact_id,"
                + " contact_id, display_name, title, account_name, account_type, deleted DEFAULT 0,"
                + " group_visible DEFAULT 1)");
        for (String c : columns) {
            try {
                db.execSQL("ALTER TABLE " + t + " ADD COLUMN " + c);
            } catch (RuntimeException exists) {
                // already there, or an expression
            }
        }
        return t;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri, values.keySet()), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().size() > 1) {
            return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
        }
        String t = table(uri, projection == null ? Arrays.<String>asList() : Arrays.asList(projection));
        return db.query(t, projection, selection, args, null, null, order);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri, values.keySet()), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri, Arrays.<String>asList()), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
