/*
 * Binds each group row from a cursor. The name comes from column 1, and the row's minus button is
 * tagged with its cursor position and given the fragment's shared rowClickListener.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;

class GroupCursorAdapter extends SimpleCursorAdapter{
    
    final GroupManagerDialogFragment fragment;

    public GroupCursorAdapter(GroupManagerDialogFragment fragment, Context context,
            int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.fragment = fragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView groupNameView = (TextView) view.findViewById(R.id.sort_group_name);
        groupNameView.setText(cursor.getString(1));
        final View minusView = view.findViewById(R.id.sort_minus); 
        // The tag is the cursor position, not the group id, so the click handler has to look the
        // row up again through a cursor.
        minusView.setTag(cursor.getPosition());
        minusView.setOnClickListener(fragment.rowClickListener);
        super.bindView(view, context, cursor);
    }

}
