/*
 * Posted to the UI thread by ImportPhotoTask to show a short file-format-error toast.
 */
package com.pelrofen.camcardhd;

import android.widget.Toast;

class FormatErrorToast implements Runnable {

	final ImportPhotoTask task;

	FormatErrorToast(ImportPhotoTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toast.makeText(task.activity, R.string.file_format_error, 0).show();
	}

}
