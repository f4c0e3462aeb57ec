/*
 * Shows a long storage-full toast, using the application context, when ImportPhotoTask stops for
 * lack of space.
 */
package com.pelrofen.camcardhd;

import android.widget.Toast;

class SdcardFullToast implements Runnable {

	final ImportPhotoTask task;

	SdcardFullToast(ImportPhotoTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toast.makeText(task.activity.getApplicationContext(),
				R.string.sdcard_full, 1).show();
	}

}
