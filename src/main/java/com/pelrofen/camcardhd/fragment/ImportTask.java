/*
 * Imports the selected contacts off the main thread behind a horizontal progress dialog that
 * cannot be cancelled. onPreExecute sizes the bar to selectedIds. doInBackground loads the card
 * models and then passes the task to importContacts, which reports through reportProgress. Each
 * value reaches the dialog through publishProgress and onProgressUpdate on the main thread.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pelrofen.camcardhd.R;

class ImportTask extends AsyncTask {

    ProgressDialog progressDialog;
    final ImportLocalContactsFragment fragment;

    ImportTask(ImportLocalContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // selectedIds must be non-null here; ImportConfirmListener starts the task only when the
        // list holds at least one id.
        int progressNum = fragment.selectedIds.size();
        progressDialog = new ProgressDialog(fragment.context);
        progressDialog.setMessage(fragment.context.getString(R.string.import_ing));
        progressDialog.setCancelable(false);
        progressDialog.setMax(progressNum);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object... param) {
        fragment.loadCardModels();
        fragment.importContacts(fragment.selectedIds, this);
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        progressDialog.setProgress(((Integer) values[0]).intValue());
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any exception from dismiss is swallowed so finishing the task cannot crash.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    public void reportProgress(int i) {
        publishProgress(Integer.valueOf(i));
    }
}
