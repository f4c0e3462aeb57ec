/*
 * Runs the fragment's saveSelections in the background behind a progress dialog, then hands the
 * returned string back to the fragment on the UI thread.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ProgressBar;

class EmailSendTask extends AsyncTask<Void, Void, String> {

    /** The fragment. */
    final EmailGroupSendFragment fragment;

    /** The progress dialog. */
    private ProgressDialog progressDialog;

    /**
     * Instantiates a new email send task.
     * 
     * @param fragment
     *            the fragment
     */
    EmailSendTask(EmailGroupSendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(fragment.activity,
                ProgressDialog.THEME_HOLO_LIGHT);
        // A bare ProgressBar is used as the dialog's whole content view.
        ProgressBar pb = new ProgressBar(fragment.activity);
        progressDialog.setView(pb);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The string returned here reaches sendAndDismiss unchanged through onPostExecute.
        return fragment.saveSelections();
    }

    @Override
    protected void onPostExecute(String result) {
        onSendDone(result);
    }

    /**
     * On send done.
     */
    protected void onSendDone(String result) {
        // The dialog is dismissed before the fragment sends and dismisses itself, so it is not
        // left showing over the finished screen.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        fragment.sendAndDismiss(result);
    }

}
