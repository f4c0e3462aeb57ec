/*
 * Passes engine progress to CaptureRecognizeTask, multiplied by ten: engine step 5 becomes 50 on
 * the progress bar.
 */
package com.pelrofen.camcardhd;

import com.android.bcr.BCREngine;

class OcrProgressListener implements BCREngine.OnOcrListener
{
	final CaptureRecognizeTask task;
	
	OcrProgressListener(CaptureRecognizeTask task)
	{
		this.task = task;
	}
	
	@Override
	public boolean onOcrProgressUpdated(int progress) {
        task.postProgress(progress * 10);
        return true;
    }
}
