/*
 * Handles clicks in the failed-recognition dialog that CaptureRecognizeTask shows. The neutral
 * button sends the saved capture to manual contact editing. The negative and positive buttons
 * resume the camera. The listener reads imagePath and camera from the task, so the task must have
 * run recognizeCard first.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.camcardhd.model.CardUtils;

class CaptureFailListener implements DialogInterface.OnClickListener
{
	final CaptureRecognizeTask task;
	
	CaptureFailListener(CaptureRecognizeTask task)
	{
		this.task = task;
	}
	
	 public void onClick(DialogInterface dialog, int which)
     {
		 // Logs the raw button constant, for example -3 for BUTTON_NEUTRAL.
		 CardUtils.logInfo("", "which" + which);
         switch (which)
         {
             case DialogInterface.BUTTON_NEUTRAL:
                 // 手工输入
                 CardUtils.scaleBitmapFile(task.imagePath, 0, task.imagePath, false);
                 Intent intent = new Intent(task.camera.getContext(), EditContactActivity.class);
                 intent
                         .putExtra("edit_contact_from", 5);
                 intent.putExtra("image_path", task.imagePath);
                 // The untrimmed capture is passed as both the image and the trimmed image,
                 // because no trimming happened after a failed recognition.
                 intent.putExtra("trimed_image_path", task.imagePath);

                 // The cast assumes the camera's context is an Activity. Its launch extras are
                 // copied so the editor sees the same caller options.
                 Bundle bundle = ((Activity)task.camera.getContext()).getIntent().getExtras();
                 if (bundle != null)
                 {
                     intent.putExtras(bundle);
                 }

                 task.camera.startIntent(intent, true);
                 break;

             case DialogInterface.BUTTON_NEGATIVE:
            	 task.camera.onResumeCamera();
            	 task.camera.getContext();
                 break;

             case DialogInterface.BUTTON_POSITIVE:
                 // 重新拍摄
            	 task.camera.onResumeCamera();
                 break;
         }
     }
}
