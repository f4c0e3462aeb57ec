/*
 * Saves the selected cards in the background behind a progress dialog that cannot be cancelled.
 * The activity's saveCards receives this task and can report counts through reportProgress, which
 * publishProgress carries to the dialog on the UI thread. When saving ends, a toast gives the
 * outcome, sync is started and the activity finishes in either case.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.model.CardDataHelper;

class ImportProgressTask extends AsyncTask {
    ProgressDialog progressDialog;
    final UnzipIntroCardActivity activity;

    ImportProgressTask(UnzipIntroCardActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity,
                ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(activity.getString(R.string.save_patch_result));
        progressDialog.setCancelable(false);
        // The maximum is the selected card count, so a reported value equal to that count fills
        // the bar; for 4 cards, progress 2 shows half.
        progressDialog.setMax(activity.selectedCards.size());
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object... params) {
        return activity.saveCards(this);
    }

    public void reportProgress(int p) {
        // Exists because publishProgress is protected, letting saveCards on the worker thread push
        // values to onProgressUpdate on the UI thread.
        publishProgress(p);
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        int progress = (Integer) args[0];
        progressDialog.setProgress(progress);
    }

    @Override
    protected void onPostExecute(Object arg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Unboxing needs saveCards to return a non-null Boolean.
        boolean isSuccess = (Boolean) arg;
        if (isSuccess) {
            Toast.makeText(activity, R.string.contactSavedToast,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.contactSavedFailedToast,
                    Toast.LENGTH_SHORT).show();
        }

        // Sync starts after either outcome, before the activity finishes.
        CardDataHelper.startSyncService(activity.getApplicationContext());

        activity.finish();
    }
}
