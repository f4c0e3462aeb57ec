/*
 * When clicked, logs action 2016 and runs ExportPatchTask with 0, which writes the selected
 * contacts with writeVcf to the host's exportPath.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import com.pelrofen.log.ActionLogger;

class ExportPatchNoListener implements DialogInterface.OnClickListener
{
	final ContactExporter dialogHost;
	
	ExportPatchNoListener(ContactExporter dialogHost)
	{
		this.dialogHost = dialogHost;
	}
	
	public void onClick(DialogInterface dialog, int which)
    {
        ActionLogger.logAction(2016);
        new ExportPatchTask(dialogHost).execute(0);
    }
}
