/*
 * Dialog button handler that hides the soft keyboard for the given EditText and passes false to
 * CardUtils.setDialogShowing.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelrofen.camcardhd.model.CardUtils;

final class HideKeyboardClickListener implements DialogInterface.OnClickListener {

	final Context context;
	final EditText editText;

	HideKeyboardClickListener(Context c, EditText e) {
		context = c;
		editText = e;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException.
		CardUtils.hideSoftInput((Activity) context, editText);
		CardUtils.setDialogShowing(dialog, false);
	}
}
