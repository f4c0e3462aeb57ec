/*
 * Runs an update check off the UI thread and shows its outcome in the owning activity's views.
 * onPreExecute shows progress and cancel and hides the update button. doInBackground sends an
 * update report and maps its return code to a string. onPostExecute turns that string into a
 * message and reveals the update button only when a real target came back.
 */
package com.pelrofen.camcardhd;

import android.os.AsyncTask;
import android.view.View;

class CheckUpdateTask extends AsyncTask {
    
    final UpdateAppActivity activity;

    CheckUpdateTask(UpdateAppActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchLatestVersion((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showUpdateResult((String)result);
    }

    protected String fetchLatestVersion(String... params) {
        boolean isFullVersion = ((CamCardHDApplication)activity.getApplication()).isFullVersion();
        int ret = UpdateAppActivity.sendReport(activity.getBaseContext(), "update", null, isFullVersion);
        String targetVersion = null;
        // Only a return code of 0 gives a non-null result: the app key when the enabled flag is
        // set, otherwise the marker N/A. Any other code returns null.
        if (ret == 0 && CamCardHDApplication.isEnabledFlag()) {
            targetVersion = CamCardHDApplication.getAppKey();
        } else if (ret == 0) {
            targetVersion = "N/A";
        }
        return targetVersion;
    }

    protected void showUpdateResult(String targetVersion) {
        String message = null;
        // Null and N/A both show the no-update message; any other value is kept as downloadUrl and
        // the update button is shown.
        if (targetVersion == null) {
            message = activity.getString(R.string.no_update);
        } else if (targetVersion.equals("N/A")) {
            message = activity.getString(R.string.no_update);
        } else {
            activity.updateButton.setVisibility(View.VISIBLE);
            activity.downloadUrl = targetVersion;
            message = activity.getString(R.string.default_msg_update) + '\n'
                    + CamCardHDApplication.appVersion + '\n'
                    + CamCardHDApplication.channel;
        }
        activity.messageView.setVisibility(View.VISIBLE);
        activity.messageView.setText(message);
        activity.progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        activity.progressView.setVisibility(View.VISIBLE);
        activity.cancelButton.setVisibility(View.VISIBLE);
        activity.updateButton.setVisibility(View.GONE);
    }
}
