/*
 * When the user confirms the dialog, starts a CaptureRecognizeTask on the captured bytes, passing
 * the activity's isNewContact flag as it stands at click time, not at construction.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import com.pelrofen.camera.CameraHost;

class CaptureConfirmListener implements DialogInterface.OnClickListener {

	final CameraHost frame;
	final byte[] data;
	final BcrCaptureActivity activity;

	CaptureConfirmListener(BcrCaptureActivity activity, CameraHost frame, byte[] data) {
		this.activity = activity;
		this.frame = frame;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CaptureRecognizeTask task = new CaptureRecognizeTask(activity, frame, activity.isNewContact);
		task.execute(new byte[][] { data });
	}

}
