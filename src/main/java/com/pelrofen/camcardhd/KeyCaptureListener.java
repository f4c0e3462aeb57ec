/*
 * Key handler for a dialog: Back or Search starts a CaptureRecognizeTask on the captured bytes and
 * dismisses the dialog. The task uses the activity's isNewContact flag.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.pelrofen.camera.CameraHost;

class KeyCaptureListener implements DialogInterface.OnKeyListener
{
	final BcrCaptureActivity activity;
	final CameraHost camera;
	final byte[] data;
	
	KeyCaptureListener(BcrCaptureActivity activity, CameraHost camera, byte[] data)
	{
		this.activity = activity;
		this.camera = camera;
		this.data = data;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            new CaptureRecognizeTask(activity, camera, activity.isNewContact).execute(data);
            dialog.dismiss();
            // Returning true consumes the key, so the default Back handling does not also run.
            return true;
        } 
		else
        {
            // Other keys return false and get normal dialog handling.
            return false;
        }
	}
}
