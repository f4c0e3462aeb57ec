/*
 * Closes the owning MainActivity when its dialog button is clicked, whichever button it is.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	FinishOnClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
