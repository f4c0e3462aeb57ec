/*
 * Clears the activity's switchingFragments flag whenever the attached dialog is dismissed, whether
 * by a button, the back key or code.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class ResetFlagOnDismissListener implements DialogInterface.OnDismissListener {

	final MainActivity activity;
	ResetFlagOnDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.switchingFragments = false;
	}

}
