/*
 * Closes the type-selection dialog held by the given TypeSelectDialogListener, which installs this
 * as its cancel button handler.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;

class DialogDismissListener implements View.OnClickListener {

	final TypeSelectDialogListener listener;

	DialogDismissListener(TypeSelectDialogListener l){
		listener = l;
	}
	@Override
	public void onClick(View v) {
		listener.dialog.dismiss();
	}

}
