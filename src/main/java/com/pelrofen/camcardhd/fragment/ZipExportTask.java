/*
 * Packs the intro fragment's cards into a zip archive in the background, then either emails it or
 * shows a failure toast, and finally closes the fragment. onPreExecute shows a progress bar that
 * cannot be cancelled, with the card count as its maximum. packAndEncrypt drives the bar through
 * onProgress. onPostExecute dismisses the bar, sends emailFilePath on success, resets the shared
 * contact list selection and closes the fragment's dialog.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.model.CardUtils;

class ZipExportTask extends AsyncTask implements ProgressCallback {

    ProgressDialog progressDialog;
    final IntroCardsFragment fragment;

    ZipExportTask(IntroCardsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(fragment.getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(fragment.getString(R.string.zip_file_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null list gives the bar a maximum of 0.
        int maxProgress = fragment.cardList == null ? 0 : fragment.cardList.size();
        progressDialog.setMax(maxProgress);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object... params) {
        // packAndEncrypt must return a Boolean; onPostExecute unboxes it.
        return fragment.packAndEncrypt(this);
    }

    /**
     * Called from packAndEncrypt on the worker thread.
     */
    public void onProgress(int progress) {
        publishProgress(progress);
    }

    @Override
    protected void onPostExecute(Object obj) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Boolean isSuccess = (Boolean) obj;
        if (isSuccess) {
            fragment.sendEmail(fragment.emailFilePath);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.zip_file_fail, Toast.LENGTH_LONG).show();
        }
        // The selection is reset whether or not the export succeeded; getInstance may return null,
        // so the result is checked first.
        ContactListController controller = ContactListController.getInstance(fragment.getActivity());
        if (controller != null) {
            controller.resetSelection();
        }
        // These steps run on both outcomes, so the fragment closes even after the failure toast.
        CardUtils.setDialogShowing(fragment.getDialog(), false);
        fragment.dismiss();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Each value is the boxed Integer passed to publishProgress in onProgress.
        progressDialog.setProgress(((Integer) values[0]).intValue());
    }
}
