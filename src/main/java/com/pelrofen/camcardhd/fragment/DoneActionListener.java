/*
 * Makes the keyboard's Done action click the dialog's positive button, so it runs the same handler
 * as a tap; it returns true only for Done, leaving other actions to default handling.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

final class DoneActionListener implements TextView.OnEditorActionListener {

	final AlertDialog dialog;

	DoneActionListener(AlertDialog d) {
		dialog = d;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			b.performClick();
			return true;
		} else {
			return false;
		}
	}
	
}
