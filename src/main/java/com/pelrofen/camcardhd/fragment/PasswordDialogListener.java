/*
 * Handles the password dialog's positive button: it stores, replaces or removes the cardholder
 * password, kept AES-encrypted under setting_cardholder_password in the default SharedPreferences.
 * With checkOld set, the typed text must match the decrypted stored password; after that, changing
 * saves the new one and removing deletes the key. Without checkOld, two fields must match, and
 * their value is encrypted and saved as a new password. Each rejection shows a toast and passes
 * true to CardUtils.setDialogShowing before returning; success passes false and runs the optional
 * callback.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;

final class PasswordDialogListener implements
        DialogInterface.OnClickListener {
    final Activity activity;
    final boolean checkOld;
    final EditText editText;
    final boolean changing;
    final EditText confirmEdit;
    final boolean removing;
    final Runnable callback;
    
    PasswordDialogListener(final Activity activity, final boolean checkOld,
            final EditText orignalEdit, final boolean changing, final EditText newEdit, 
            final boolean removing, final Runnable callback) {
        this.activity = activity;
        this.checkOld = checkOld;
        this.editText = orignalEdit;
        this.changing = changing;
        this.confirmEdit = newEdit;
        this.removing = removing;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences shared = PreferenceManager
                .getDefaultSharedPreferences(activity);
        if (checkOld) {
            // The stored value is ciphertext and is decrypted before the comparison below.
            String pwd = shared.getString("setting_cardholder_password", "");
            try {
                pwd = AesCrypt.decrypt("camcardhd", pwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Only the typed text is trimmed, so ' 1234 ' matches a stored 1234; an empty
            // decrypted value always counts as a mismatch.
            if (TextUtils.isEmpty(pwd) || !pwd.equals(editText.getText().toString().trim())) {
                // The wrong entry is cleared so the user types it again from scratch.
                editText.setText(null);
                int msgId = changing ? R.string.c_msg_old_pwd_error
                        : R.string.incorrect_password;
                Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
                CardUtils.setDialogShowing(dialog, true);
                return;
            }
            
            if (changing) {
                // Unlike the fields in the new-password branch below, the new password is not
                // trimmed here.
                String newPwd = confirmEdit.getText().toString();
                if (TextUtils.isEmpty(newPwd)) {
                    Toast.makeText(activity, R.string.a_setting_msg_pwd_empty,
                            Toast.LENGTH_LONG).show();
                    CardUtils.setDialogShowing(dialog, true);
                    return;
                }
                SharedPreferences.Editor editor = shared.edit();
                try {
                    newPwd = AesCrypt.encrypt(
                            "camcardhd", newPwd);
                } catch (Exception e) {
                    CardUtils.logException("", "encrypt fail...", e);
                    Toast.makeText(activity, R.string.a_setting_msg_edit_pwd_fail,
                            Toast.LENGTH_SHORT).show();
                    CardUtils.setDialogShowing(dialog, true);
                    return;
                }
                
                // commit() writes synchronously, and the value saved is the ciphertext returned by
                // encrypt.
                editor.putString("setting_cardholder_password", newPwd).commit();
            }else if (removing) {
                SharedPreferences.Editor editor = shared.edit();
                editor.remove("setting_cardholder_password").commit();
                Toast.makeText(activity, R.string.password_removed,
                        Toast.LENGTH_SHORT).show();
            }
            // In this branch the callback runs before the keyboard is hidden and the dialog state
            // is reset; in the new-password branch it runs last.
            if (callback != null) {
                callback.run();
            }
            CardUtils.hideSoftInput(activity, editText);
            CardUtils.setDialogShowing(dialog, false);
        } else {
            // New-password branch: both fields are trimmed and must be non-empty and equal. For
            // example, 'abc' and 'abc ' pass, while 'abc' and 'abd' fail.
            String pwd = editText.getText().toString();
            if (pwd != null) {
                pwd = pwd.trim();
            }
            String confirm = confirmEdit.getText().toString().trim();
            if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirm)
                    || !pwd.equals(confirm)) {
                Toast.makeText(activity, R.string.warn_inconsistent,
                        Toast.LENGTH_LONG).show();
                CardUtils.setDialogShowing(dialog, true);
                return;
            }
            
            try {
                pwd = AesCrypt.encrypt("camcardhd", pwd);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity,
                        R.string.fail_add_password, Toast.LENGTH_SHORT)
                        .show();
                CardUtils.setDialogShowing(dialog, true);
                return;
            }
            // The action is logged only after encryption has succeeded, just before the value is
            // saved.
            ActionLogger.logAction(1115);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("setting_cardholder_password", pwd).commit();
            Toast.makeText(activity,
                    R.string.succeed_add_password, Toast.LENGTH_SHORT).show();
            CardUtils.setDialogShowing(dialog, false);
            if (callback != null) {
                callback.run();
            }
        }
    }
    
}
