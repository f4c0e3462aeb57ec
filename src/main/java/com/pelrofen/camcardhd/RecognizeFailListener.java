/*
 * Handles the failed-recognition dialog shown by RecognizeTask. Neutral opens EditContactActivity
 * for manual input with the activity's image and extras, then finishes the activity; positive only
 * finishes it.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.camcardhd.model.CardUtils;

class RecognizeFailListener implements DialogInterface.OnClickListener
{
	final RecognizeTask task;
	
	RecognizeFailListener(RecognizeTask task)
	{
		this.task = task;
	}
	
    public void onClick(DialogInterface dialog, int which)
    {
    	CardUtils.logInfo("", "which" + which);
        switch (which)
        {
            case DialogInterface.BUTTON_NEUTRAL:
                // 手工输入
            	CardUtils.scaleBitmapFile(task.activity.filePath, 0, task.activity.filePath, false);
                Intent intent = new Intent(task.activity.getBaseContext(),
                        EditContactActivity.class);
                intent.putExtra("edit_contact_from", 5);
                intent.putExtra("image_path", task.activity.filePath);

                // Copies the activity's launch extras so the editor keeps the caller's options.
                Bundle bundle = task.activity.getIntent().getExtras();
                if (bundle != null)
                {
                    intent.putExtras(bundle);
                }

                // The viewer finishes after launching, so Back from the editor does not return to
                // it.
                task.activity.startActivity(intent);
                task.activity.finish();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                // 取消
                task.activity.finish();
                break;
        }
    }
}
