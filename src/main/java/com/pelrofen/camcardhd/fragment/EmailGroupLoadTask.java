/*
 * Builds email groups from a contact list off the UI thread, then opens an EmailGroupSendFragment
 * dialog with the result. A blocking spinner is shown only for large contact lists. Work runs in
 * this order: onPreExecute on the UI thread, buildGroups in the background, then showConfirm on
 * the UI thread.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pelrofen.camcardhd.R;

import java.util.ArrayList;

public class EmailGroupLoadTask extends AsyncTask<Void, Void, Void> {

    /** The activity. */
    private Activity activity;

    /** The result. */
    private ArrayList result;

    /** The progress dialog. */
    private ProgressDialog progressDialog;

    /** The contacts. */
    private ArrayList contacts;

    /**
     * Instantiates a new email group load task.
     * 
     * @param activity
     *            the activity
     * @param contacts
     *            the contacts
     */
    public EmailGroupLoadTask(Activity activity, ArrayList contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    protected void onPreExecute() {
        // The spinner appears only for more than 100 contacts: 101 contacts show it, while 100 or
        // a null list do not. It cannot be cancelled by back press or an outside touch.
        if (contacts != null && contacts.size() > 100) {
            progressDialog = new ProgressDialog(activity,
                    ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activity
                    .getString(R.string.a_pager_msg_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The built groups are kept in a field because the task's result type is Void.
        result = EmailGroupSendFragment.buildGroups(activity, contacts);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showConfirm(result);
    }

    /**
     * Show confirm.
     * 
     * @param result
     *            the result
     */
    protected void showConfirm(Void result) {
        // The fragment dialog, tagged "Email_Confirm", is shown only when grouping produced a
        // list. The spinner is dismissed in either case.
        if (this.result != null) {
            FragmentTransaction ft = activity.getFragmentManager()
                    .beginTransaction();
            EmailGroupSendFragment fragment = new EmailGroupSendFragment();
            fragment.setGroups(this.result);
            fragment.show(ft, "Email_Confirm");
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
