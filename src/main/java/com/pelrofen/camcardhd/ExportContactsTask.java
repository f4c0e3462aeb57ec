/*
 * Exports the selected contacts into account groups on a background thread, using a horizontal
 * progress dialog. For each selected contact id and each AccountGroups passed in, saveToContacts
 * gives a raw id. A row holding that id, the account name and the comma-joined checked entry ids
 * is then inserted into ContactsDataContract. The host supplies the activity and selectedIds for
 * the whole run. When the task ends, the list selection is reset and a success or failure toast is
 * shown.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;

import java.util.List;

class ExportContactsTask extends AsyncTask<AccountGroups, Integer, Boolean>
{
	final ContactExporter host;
	ProgressDialog progressDialog;
	
	ExportContactsTask(ContactExporter host)
	{
		this.host = host;
	}
	
    @Override
    protected void onPreExecute()
    {
    	// The maximum is the number of selected contacts, and progress counts finished contacts.
    	progressDialog = new ProgressDialog(host.activity);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.export_patch_result);
        progressDialog.setProgress(0);
        progressDialog.setMax(host.selectedIds.size());
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(AccountGroups... params)
    {
        return exportContacts(params);
    }

    protected Boolean exportContacts(AccountGroups... params)
    {
        // Null params export nothing, but the task still returns true. A contact that could not
        // be saved (raw id -1) makes it false.
        boolean saved = true;
        if (params != null) {
            for (int i = 0; i < host.selectedIds.size(); i++ ) {
                // The cast assumes selectedIds holds Long values.
                long contactId = (Long) host.selectedIds.get(i);
                
                for (AccountGroups accountGroups : params) {
                    StringBuilder ids = new StringBuilder();
                    // A negative raw id marks the whole export as failed, but the row below is
                    // still inserted with that id.
                    long rawId = ContactExporter.saveToContacts(host.activity, 
                            accountGroups, contactId);
                    if (rawId < 0) {
                        saved = false;
                    }

                    // The first flag keeps out a leading comma: checked ids 3 and 7 give "3,7",
                    // and no checked entries give "".
                    boolean first = true;
                    for (AccountEntry entry : (List<AccountEntry>) accountGroups.getGroups()) {
                        if (entry.isChecked()) {
                            if(!first ) {
                                ids.append(",");
                            }
                            else {
                                first = false;
                            }
                            ids.append(entry.getId());
                        }
                    }
                    
                    ContentValues values = new ContentValues();
                    values.put("contact_id", contactId);
                    values.put("content_mimetype", 17);
                    values.put("data2", 
                            accountGroups.getAccountName());
                    values.put("data3", ids.toString());
                    values.put("data1", rawId);
                    host.activity.getContentResolver().insert(ContactsDataContract.CONTENT_URI, values);
                    
                    accountGroups.clearEntries();
                }
                // Progress is posted once per contact, after all groups, so it runs from 1 to
                // selectedIds.size().
                publishProgress(i + 1);
            }
        }
        
        return saved;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        updateProgress(progress);
    }

    protected void updateProgress(Integer... progress)
    {
    	if (progressDialog != null) {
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
        // The selection is reset before the dialog closes, whatever the result.
        ContactListController controller = ContactListController.getInstance(host.activity);
        if (controller != null) {
            controller.resetSelection();
        }
        // Any exception from dismissing the dialog or showing the toast is printed and swallowed.
        try {
        	progressDialog.dismiss();
        	Toast.makeText(host.activity, 
            		result ? R.string.export_succeed : R.string.export_fail, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
