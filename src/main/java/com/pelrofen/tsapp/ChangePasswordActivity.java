/*
 * Screen where the user types the old password and the new one twice. onClick checks the new
 * password's format and that both copies match, then runs ChangePasswordTask with the stored
 * e-mail, the old and new passwords and the application's client ids. showProgressDialog and
 * onCreateDialog together show a spinner that can't be dismissed. saveAccount writes the new
 * password, encrypted, to the preferences and to the account row.
 */
package com.pelrofen.tsapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.camcardhd.model.CardUtils;

/**
 * Changes the signed-in account's password on the cloud (ChangePasswordTask) and stores the new
 * one, encrypted, like the login does.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    EditText passwordEdit;
    EditText confirmPasswordEdit;
    private EditText oldPasswordEdit;
    /**
     * Read by onCreateDialog when it builds dialog 1, so it must be set before showDialog(1) is
     * called.
     */
    private String progressMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        oldPasswordEdit = (EditText) findViewById(R.id.change_pwd_old);
        passwordEdit = (EditText) findViewById(R.id.change_pwd_new);
        confirmPasswordEdit = (EditText) findViewById(R.id.change_pwd_confirm);
        ((CheckBox) findViewById(R.id.change_pwd_show)).setOnCheckedChangeListener(new PasswordVisibilityListener(this));
        findViewById(R.id.change_pwd_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String oldPwd = oldPasswordEdit.getText().toString();
        String newPwd = passwordEdit.getText().toString();
        // Only the new password's format is checked; the old one is sent exactly as typed.
        if (!CardUtils.isValidPassword(newPwd)) {
            Toast.makeText(this, R.string.pwd_format_wrong, Toast.LENGTH_LONG).show();
        } else if (!newPwd.equals(confirmPasswordEdit.getText().toString())) {
            Toast.makeText(this, R.string.warn_inconsistent, Toast.LENGTH_LONG).show();
        } else {
            // The account name stored at login; it is null when no account is stored, and is
            // passed on as it is.
            String email = PreferenceManager.getDefaultSharedPreferences(this).getString("Account", null);
            new ChangePasswordTask(this).execute(email, oldPwd, newPwd,
                    CamCardHDApplication.clientId, CamCardHDApplication.clientApp);
        }
    }

    void showProgressDialog(String message) {
        progressMessage = message;
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 is built here; other ids go to the default implementation.
        if (id != 1) {
            return super.onCreateDialog(id);
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(progressMessage);
        // Not cancelable, so back does not dismiss it while the request runs.
        dialog.setCancelable(false);
        return dialog;
    }

    /** Runs on the task's thread after the cloud took the new password. 0 when it is stored. */
    Integer saveAccount(String email, String newPassword) {
        String encrypted;
        try {
            encrypted = AesCrypt.encrypt(email, newPassword);
        } catch (Exception e) {
            CardUtils.logException("ChangePasswordActivity", "encrypt fail", e);
            // Returns -1 before anything is written, so both the preferences and the account row
            // keep the old password.
            return -1;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, which this method can do because it runs off the main
        // thread. The preference is written before the account row.
        preferences.edit().putString("Password", encrypted).commit();
        // The default of -1, or any id of 0 or below, means there is no account row, so only the
        // preference changes.
        long accountId = preferences.getLong("Account_ID", -1);
        if (accountId > 0) {
            ContentValues values = new ContentValues();
            values.put("account_pwd", encrypted);
            // Updates the single row with this id in the accounts provider, changing only
            // account_pwd.
            getContentResolver().update(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId),
                    values, null, null);
        }
        return 0;
    }
}
