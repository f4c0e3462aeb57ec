package com.pelrofen.camcard.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Cards put in through the app's provider, as a saved card stands: its row and its data rows. */
public final class Cards {

    private Cards() {
    }

    /**
     * A card sorted by name, with a row for each {content_mimetype, column, value, ...} and a name
     * row (mimetype 1) whose data1 is the name where none is given; returns its id.
     */
    public static long card(String name, Object[]... rows) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("sort_name_pinyin", name);
        long id = ContentUris.parseId(resolver.insert(CardsContract.CONTENT_URI, v));
        boolean named = false;
        for (Object[] row : rows) {
            named |= (Integer) row[0] == 1;
        }
        if (!named) {
            rows = Arrays.copyOf(rows, rows.length + 1);
            rows[rows.length - 1] = new Object[] {1, "data1", name};
        }
        for (Object[] row : rows) {
            v = new ContentValues();
            v.put("content_mimetype", (Integer) row[0]);
            for (int i = 1; i < row.length; i += 2) {
                v.put((String) row[i], String.valueOf(row[i + 1]));
            }
            resolver.insert(ContentUris.withAppendedId(ContactsDataContract.personUri, id), v);
        }
        return id;
    }
}
