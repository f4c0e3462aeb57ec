/*
 * When clicked, logs action 2017 and runs ExportPatchTask with 1, which writes the selected
 * contacts with writeXls to the host's exportPath.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import com.pelrofen.log.ActionLogger;

class ExportPatchYesListener implements DialogInterface.OnClickListener
{
	final ContactExporter dialogHost;
	
	ExportPatchYesListener(ContactExporter dialogHost)
	{
		this.dialogHost = dialogHost;
	}
	
	public void onClick(DialogInterface dialog, int which)
    {
        ActionLogger.logAction(2017);
        new ExportPatchTask(dialogHost).execute(1);
    }
}
