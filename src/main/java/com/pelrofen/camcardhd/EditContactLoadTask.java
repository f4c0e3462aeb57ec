/*
 * Loads a contact into the edit screen on a background thread behind a spinner dialog that cannot
 * be cancelled. onPreExecute shows the dialog, doInBackground sets the activity's group ids and
 * runs its loadData, initViews and refreshItemViews, and onPostExecute places the built
 * contactView, refreshes the card image and closes the dialog. The activity's fields carry the
 * loaded state between the two threads.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelrofen.camcardhd.model.CardUtils;

class EditContactLoadTask extends AsyncTask<Object, Void, Void> {

    EditContactLoadTask(final EditContactActivity activity) {
        super();
        this.activity = activity;
    }

    final EditContactActivity activity;
    private ProgressDialog progressDialog;

    @Override
    protected Void doInBackground(Object... params) {
        return loadData(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        updateViews(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity
                .getString(R.string.a_pager_msg_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void updateViews(Void result) {
        activity.miscGroup = (ViewGroup) activity
                .findViewById(R.id.edit_detail_parent);
        activity.miscGroup.removeAllViews();
        activity.miscGroup.addView(activity.contactView);
        activity.refreshCardImage();
        if (CamCardHDApplication.isShowTwoPane())
            CamCardHDApplication.refreshAds(activity);
        if (progressDialog != null && progressDialog.isShowing()) {
            // Any exception thrown while dismissing is swallowed; the views were already updated
            // above.
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception e)
            {

            }
        }
    }

    protected Void loadData(Object... params) {
        Intent intent = activity.getIntent();
        // An existing contact reads its groups through CardUtils unless intent_show_choose_account
        // is false; otherwise a positive group_id extra gives a single group, and a missing extra
        // (-1) leaves groupIds unset.
        if (activity.contactId > 0
                && intent.getBooleanExtra("intent_show_choose_account", true)) {
            activity.groupIds = CardUtils.getGroupIds(activity,
                    activity.contactId);
        } else {
            long groupId = intent.getLongExtra("group_id", -1);
            if (groupId > 0) {
                activity.groupIds = new long[] { groupId };
            }
        }
        activity.loadData();

        // initViews runs on this worker thread, so a Looper is prepared first when the thread has
        // none, and quit after the item views are refreshed.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        activity.initViews();

        activity.refreshItemViews();

        Looper.myLooper().quit();
        return null;
    }
}
