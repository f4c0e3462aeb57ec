/*
 * Binds each row of a contacts cursor to a checkable name line and a photo slot for
 * ImportLocalContactsFragment. The check mark follows the fragment's selectedIds list. Photos are
 * requested through the fragment's image cache, keyed by contact id, with cacheListener handling
 * the result. Column 0 must hold the contact id and column 1 the name.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.pelrofen.camcardhd.R;

class ContactCursorAdapter extends SimpleCursorAdapter {

    final ImportLocalContactsFragment fragment;

    public ContactCursorAdapter(ImportLocalContactsFragment fragment, Context context, int layout, Cursor c, String[] from,
            int[] to) {
        super(context, layout, c, from, to);
        this.fragment = fragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckedTextView nameTextView = (CheckedTextView) view.findViewById(R.id.nameTextView);
        ImageView imageView = (ImageView) view.findViewById(R.id.head_contact);

        long contactId = cursor.getLong(0);
        String name = cursor.getString(1);
        // A null name falls back to the no-name string, and either value is prefixed with three
        // spaces.
        String displayName = "   " + (name == null ? fragment.getString(R.string.no_name_label) : name);

        nameTextView.setText(displayName);

        // Selection is looked up by the adapter's row id rather than column 0. The else branch
        // clears the check explicitly because a recycled view may still be checked from an earlier
        // row.
        long itemId = getItemId(cursor.getPosition());

        if (fragment.selectedIds != null && fragment.selectedIds.contains(itemId)) {
            nameTextView.setChecked(true);
        } else {
            nameTextView.setChecked(false);
        }

        // When ensureImageCache returns false, no load is requested and the view keeps whatever
        // image it already had.
        if (fragment.ensureImageCache()){
            fragment.imageCache.load(Long.valueOf(contactId),
                    imageView,
                    Long.valueOf(contactId),
                    fragment.cacheListener);
        }
    }
}
