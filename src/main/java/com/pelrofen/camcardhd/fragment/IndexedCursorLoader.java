/*
 * Loads the card cursor as a CursorLoader does, then scans it once on the same background thread
 * to build a section index. The index maps each section key to its first row's cursor position. It
 * is stored in the fragment's letterPositions before the cursor is delivered, where
 * CardPageLoaderCallbacks and CardPageScrollListener read it.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedHashMap;

class IndexedCursorLoader extends CursorLoader
{
    final CardPageLoaderCallbacks callbacks;

    IndexedCursorLoader(CardPageLoaderCallbacks callbacks, Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        super(context, uri, projection, selection, selectionArgs, sortOrder);

        this.callbacks = callbacks;
    }

    @Override
    protected Cursor onLoadInBackground()
    {
        Cursor cursor = buildIndex();
        return cursor;
    }

    // maps each section key to the position of its first card
    @SuppressWarnings("rawtypes")
    protected Cursor buildIndex()
    {
        Cursor cursor = super.onLoadInBackground();
        // A LinkedHashMap keeps keys in the order first met, which follows the query's sort order.
        LinkedHashMap<String, Integer> sectionMap = new LinkedHashMap<String, Integer>();
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // "#" starts at position 0 and is removed only when the first row yields its own
                // key; it stays when leading rows have a blank sort key.
                sectionMap.put("#", 0);

                int columnPinyinIndex = cursor
                        .getColumnIndex("sort_comapny_pinyin");
                int columnNamePinyinIndex = cursor
                        .getColumnIndex("sort_name_pinyin");
                int createdDateIndex = cursor
                        .getColumnIndex("created_date");
                int position;
                String indexStr = null;
                String timeStr = null;
                do
                {
                    indexStr = null;
                    timeStr = null;
                    if (callbacks.fragment.sortMode == 2)
                    {
                        String sortKey = cursor
                                .getString(columnPinyinIndex);
                        indexStr = sortKey;
                    } else if (callbacks.fragment.sortMode == 1)
                    {
                        String sortKey = cursor
                                .getString(columnNamePinyinIndex);
                        indexStr = sortKey;
                    } else if (callbacks.fragment.sortMode == 0)
                    {
                        timeStr = cursor.getLong(createdDateIndex) + "";
                    }

                    // Modes 1 and 2 use the upper-cased first character of the pinyin sort column,
                    // so "zhang" gives "Z"; null or blank values give no key. Mode 0 uses the raw
                    // created_date number as text, so each distinct timestamp starts its own
                    // section.
                    if (callbacks.fragment.sortMode != 0)
                    {
                        if (indexStr != null && !TextUtils.isEmpty(indexStr.trim()))
                            indexStr = indexStr.substring(0, 1).toUpperCase();
                        else
                            indexStr = null;
                    } else
                    {
                        indexStr = timeStr;
                    }

                    if (indexStr != null && !sectionMap.containsKey(indexStr))
                    {
                        position = cursor.getPosition();
                        if (position == 0)
                        {
                            sectionMap.remove("#");
                        }
                        sectionMap.put(indexStr, position);
                    }
                } while(cursor.moveToNext());
            }
        }
        // An empty map is stored when the cursor is null or has no rows.
        callbacks.fragment.letterPositions = sectionMap;
        return cursor;
    }
}
