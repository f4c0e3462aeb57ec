package com.pelrofen.camcardhd;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

/**
 * A CursorLoader that passes each loaded cursor to onCursorLoaded before returning it.
 */
public class ObservingCursorLoader extends CursorLoader {

    /**
     * Creates a fully-specified CursorLoader. See
     * {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[], String) 
     * ContentResolver.query()} for documentation on the meaning of the
     * parameters.
     * 
     * @param context The context the CursorLoader is running in.
     * @param uri The URI to query.
     * @param projection List of columns to return.
     * @param selection A filtering criteria.
     * @param selectionArgs Args to replace any '?'s in the criteria.
     * @param sortOrder A sorting order.
     */
    public ObservingCursorLoader(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Runs on a worker thread, loading in the data for this loader.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        // Runs on the loader's worker thread, so overrides must not touch views. The cursor may be
        // null.
        onCursorLoaded(cursor);
        return cursor;
    }
    
    /**
     * Hook for subclasses. The default does nothing.
     */
    public void onCursorLoaded(Cursor cursor) {}
}
