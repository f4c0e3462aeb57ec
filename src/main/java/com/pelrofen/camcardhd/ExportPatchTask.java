/*
 * Writes the selected contacts to host.exportPath on a background thread, using a horizontal
 * progress dialog. Argument 0 chooses writeVcf and argument 1 chooses writeXls. As a
 * ProgressReporter, the task turns reportProgress and reportError into publishProgress, and -1
 * means failure.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.cards.ContactListController;

class ExportPatchTask extends AsyncTask<Integer, Integer, Boolean> implements ProgressReporter
{
	final ContactExporter host;
	ProgressDialog progressDialog;
	
	ExportPatchTask(ContactExporter host)
	{
		this.host = host;
	}
	
	@Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(host.activity);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(host.selectedIds.size());
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.export_patch_result);
        progressDialog.show();
    }

	@Override
    protected Boolean doInBackground(Integer... params)
    {
        return exportPatch(params);
    }
    
	protected Boolean exportPatch(Integer... params)
    {
        // Null params, or a first value other than 0 or 1, write nothing and still return true.
        boolean written = true;
        if (params != null) {
            if (params[0] == 0) {
                // Only writeVcf receives this task, so only VCF export updates the dialog as it
                // goes; XLS reports only failure.
                if (!host.writeVcf(host.exportPath, this)) {
                    reportError(-1);
                    written = false;
                }
            }
            else if (params[0] == 1) {
                if(!host.writeXls(host.exportPath))
                {
                	reportError(-1);
                	written = false;
                }
            }
        }
        return written;
    }
	
	/**
	 * -1 is the error marker; updateProgress shows a toast for it instead of setting progress.
	 */
	public void reportError(int what)
	{
		publishProgress(what);
	}

	public void reportProgress(int progress)
	{
		publishProgress(progress);
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress)
    {
        updateProgress(progress);
    }

    protected void updateProgress(Integer... progress)
    {
        // A real progress value of -1 would show the failure toast as well.
        if(progress[0] == -1 ) 
        {
            Toast.makeText(host.activity, 
            		R.string.export_fail, Toast.LENGTH_SHORT).show();
        }
        else
        {
        	progressDialog.setProgress(progress[0]);
        }
    }

	@Override
    protected void onPostExecute(Boolean result) 
    {
        onExportDone(result);
    }
    
	protected void onExportDone( Boolean result )
    {
        progressDialog.dismiss();
        // A failure has already shown export_fail.
        if (result) {
            Toast.makeText(host.activity, 
            		R.string.export_succeed, Toast.LENGTH_SHORT).show();
        }
        
        ContactListController controller = ContactListController.getInstance(host.activity);
        if (controller != null) {
            controller.resetSelection();
        }
    }
}
