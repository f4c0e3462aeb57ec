/*
 * Loads an opened file into the unzip activity in the background while dialog 10 is shown. The
 * content URI is opened as a stream and read as vCard data when the file type is in CardUtils'
 * list or the path ends in vcf. Otherwise it is read as a zip archive. On failure the activity
 * shows a toast and closes; on success preview mode ends and the menu is rebuilt.
 */
package com.pelrofen.camcardhd;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.model.CardUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

class ImportCardFileTask extends AsyncTask<Uri, Void, Boolean> {
    final UnzipIntroCardActivity activity;
    String fileType;

    public ImportCardFileTask(UnzipIntroCardActivity activity, String fileType) {
        this.activity = activity;
        this.fileType = fileType;
    }

    @Override
    protected void onPreExecute() {
        activity.showDialog(10);
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        Uri uri = params[0];
        InputStream stream;
        try {
            // A file that cannot be opened returns false before any import runs, which leads
            // onPostExecute to show the failure toast and finish.
            stream = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        boolean ret = false;
        String path = uri == null ? null : uri.getPath();
        CardUtils.logInfo("UnzipIntroCardActivity", "type:" + fileType + "," + path);
        if (CardUtils.isInList(fileType) || (path != null && path.endsWith("vcf"))) {
            // vcard mode
            ret = activity.importVcf(stream, false);
            // Only the vCard branch sets altSource on the activity; the zip branch leaves it as it
            // was.
            activity.altSource = true;
        } else {
            // card mode
            ret = activity.importZip(stream);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            activity.dismissDialog(10);
        } catch (Exception e) {
            // the dialog may not be showing any more
        }

        if (!result) {
            showImportFailure();
        } else {
            // Success clears previewMode and rebuilds the options menu so its items match the
            // loaded cards.
            activity.previewMode = false;
            activity.invalidateOptionsMenu();
        }
    }

    private void showImportFailure() {
        Toast.makeText(activity, R.string.import_file_fail, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
