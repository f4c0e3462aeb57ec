/*
 * saveContact runs on a worker thread between onPreExecute and showResult on the UI thread. It
 * reads and sets fields of EditContactActivity directly: accountList, cardPath and, in showResult,
 * contactId. It inserts a raw contact for each selected non-CamCard account, builds their group
 * string, saves through activity.saveContact, and then deletes the card file.
 */
package com.pelrofen.camcardhd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcardhd.fragment.ChooseAccountsDialogFragment;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a non-cancelable progress dialog, saves the contact off the UI thread, then, if the save
 * succeeded, returns the contact id to the caller and closes the editor.
 */
class SaveContactTask extends AsyncTask<Void, Void, Boolean> {

    ProgressDialog progressDialog;
    final EditContactActivity activity;

    SaveContactTask(EditContactActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.save_patch_result));
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return saveContact(params);
    }

    protected void showResult(Boolean result) {
        // The dialog is dismissed before the result is checked, so it also closes when the save
        // fails.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The success toast and RESULT_OK are sent only when saveContact succeeded.
        if (result == null || !result) {
            return;
        }
        Toast.makeText(activity, R.string.add_success, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.putExtra("edit_new_id", activity.contactId);
        activity.setResult(android.app.Activity.RESULT_OK, intent);
        activity.finish();
    }

    protected Boolean saveContact(Void... params) {
        boolean isSuccessful;
        AccountGroups accountGroup = null;
        // 格式: 账号id:group,group;账号id:group...
        StringBuilder accountGroupIds = new StringBuilder();
        boolean isFirst2 = true;
        // The list is collected here only when none exists yet and the account menu item is
        // visible. Otherwise a null list skips the loop, and activity.saveContact gets a null
        // group and an empty string.
        if (activity.accountList == null && activity.accountMenuItem != null && activity.accountMenuItem.isVisible()) {
            activity.accountList = ChooseAccountsDialogFragment.collectAccounts(activity, false, true);
        }
        if (activity.accountList != null) {
            // 遍历所有需要同步到的accounts
            for (AccountGroups ag : (ArrayList<AccountGroups>) activity.accountList) {
                // The CamCard entry gets no raw contact here; it is set aside and passed to
                // activity.saveContact as its own argument.
                if ("CamCard".equals(ag.getAccountType())) {
                    accountGroup = ag;
                    continue;
                }

                if (ag.isSelected()) {
                    // 关联group到各个账号
                    long id = activity.insertRawContact(ag);

                    if (!isFirst2) {
                        accountGroupIds.append(";");
                    } else {
                        isFirst2 = false;
                    }
                    // With raw ids 15 and 16, the result looks like 15:Friends,Work;16:Family. An
                    // account with no checked group still adds 16: with nothing after it.
                    accountGroupIds.append(id + ":");
                    // 遍历所有groups
                    boolean isFirst3 = true;
                    for (AccountEntry ae : ag.getGroups()) {
                        if (ae.isChecked()) {
                            if (!isFirst3) accountGroupIds.append(",");
                            accountGroupIds.append(ae.getName());
                            isFirst3 = false;
                        }
                    }
                    // clearEntries runs only after the checked names are appended, so the names
                    // must be read before this line.
                    ag.clearEntries();
                }
            }
        }
        isSuccessful = activity.saveContact(accountGroup, accountGroupIds.toString());

        // The file at cardPath is deleted whether or not the save succeeded.
        if (activity.cardPath != null) {
            File file = new File(activity.cardPath);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        return isSuccessful;
    }
}
