/*
 * On a dialog button press, logs the action and hands the stored context and bitmap to
 * DetailViewEntity.saveAndShareQr; the dialog and button index are ignored.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.pelrofen.log.ActionLogger;

final class SaveBitmapListener implements DialogInterface.OnClickListener {
	final Context context;
	final Bitmap bitmap;
	SaveBitmapListener(Context context, Bitmap bitmap) {
	    this.context = context;
	    this.bitmap = bitmap;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    ActionLogger.logAction(2028);
	    DetailViewEntity.saveAndShareQr(context, bitmap);
	}
}
