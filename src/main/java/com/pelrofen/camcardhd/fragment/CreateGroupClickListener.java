/*
 * Handles the positive button of a new-group dialog: it checks the trimmed name, picks an index
 * after the highest existing group, creates the group through CardDataHelper and, on success, adds
 * the ids in groupIds to it via ProfileFragment.addToGroup. Every rejection passes true to
 * CardUtils.setDialogShowing and only success passes false.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;

final class CreateGroupClickListener implements DialogInterface.OnClickListener {

	final EditText editText;
	final Context context;
	final ArrayList groupIds;

	CreateGroupClickListener(EditText v, Context c, ArrayList g) {
		editText = v;
		context = c;
		groupIds = g;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = editText.getText().toString().trim();
		// After trim the name is never null; an empty or all-blank name is rejected.
		if (name == null || name.length() <= 0) {
			Toast.makeText(context, R.string.category_is_null, Toast.LENGTH_LONG)
					.show();
			CardUtils.setDialogShowing(dialog, true);
			return;
		}

		// Names of 81 characters or more are rejected; exactly 80 is accepted.
		if (name.length() > 80) {
			Toast.makeText(context, R.string.c_msg_group_name_too_long,
					Toast.LENGTH_LONG).show();
			CardUtils.setDialogShowing(dialog, true);
			return;
		}
		// the new group goes after the last existing one
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "group_index" };
		// The group whose sync_gid is 'MyCards' is left out of the index search.
		String selection = "sync_gid<>'MyCards'";
		String sortOrder = "group_index ASC";
		Cursor cursor = cr.query(GroupsContract.CONTENT_URI, projection,
				selection, null, sortOrder);
		// Ascending order puts the highest group_index last, e.g. highest 4 gives 5; no rows or a
		// negative value gives 1.
		int groupIndex = 1;
		if (cursor != null) {
			if (cursor.moveToLast()) {
				groupIndex = cursor.getInt(0);
				if (groupIndex >= 0) {
					groupIndex += 1;
				} else {
					groupIndex = 1;
				}
			}
			cursor.close();
		}
		
		long result = CardDataHelper
				.createGroup(name, null, context, groupIndex);

		// A positive result is taken as the new group id, which becomes the target of addToGroup.
		if (result > 0) {
			CardUtils.hideSoftInput((Activity) context, editText);
			CardUtils.setDialogShowing(dialog, false);
			Toast.makeText(context, R.string.add_group_success,
					Toast.LENGTH_SHORT).show();
			if (groupIds != null && !groupIds.isEmpty()) {
				ProfileFragment.addToGroup(groupIds, result,
						context);
			}
		} else {
			CardUtils.setDialogShowing(dialog, true);
			Toast.makeText(context, R.string.add_group_failure,
					Toast.LENGTH_SHORT).show();
		}
	}

}
