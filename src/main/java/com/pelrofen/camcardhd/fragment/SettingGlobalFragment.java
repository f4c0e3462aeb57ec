/*
 * Global settings screen, plus a password dialog that other screens can also open. onCreate loads
 * the preferences and attaches listeners to the edit-password, password and system-camera entries,
 * each only if it is present. onResume updates the password entries from the stored
 * setting_cardholder_password value. showPasswordDialog sets its title, fields and hints from the
 * isLogin, isChange and clearPassword flags. It hands the fields and flags to
 * PasswordDialogListener on OK and to ExitDialogListener on Cancel.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

public class SettingGlobalFragment extends PreferenceFragment {
    
    public static final String lineSeparator = System.getProperty("line.separator");
    Preference passwordPreference = null;
    Preference editPasswordPreference = null;

    public SettingGlobalFragment() {
        super();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_global);
        editPasswordPreference = findPreference("edit_cardholder_password");
        if (editPasswordPreference != null) {
            PasswordClickListener editPasswordListener = new PasswordClickListener(this);
            editPasswordPreference.setOnPreferenceClickListener(editPasswordListener);
        }
              
        passwordPreference = findPreference("setting_cardholder_password");
        if (passwordPreference != null) {
            PasswordCheckListener passwordCheckListener = new PasswordCheckListener(this);
            passwordPreference.setOnPreferenceClickListener(passwordCheckListener);
        }
        
        final CheckBoxPreference mUseSysCameraPreference = (CheckBoxPreference) findPreference("setting_use_system_camera");
        if (mUseSysCameraPreference != null) {
            // The system-camera option is enabled only when CardUtils.hasFreeSpaceMb(8) returns
            // true. setDisableDependentsState(true) makes dependent preferences disabled while the
            // box is checked.
            boolean hasSpare = CardUtils.hasFreeSpaceMb(8);
            mUseSysCameraPreference.setEnabled(hasSpare);
            mUseSysCameraPreference.setDisableDependentsState(true);
            mUseSysCameraPreference.setOnPreferenceClickListener(new SystemCameraClickListener(this, mUseSysCameraPreference));
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a password set or removed through a dialog is shown when the
        // screen returns.
        updatePasswordPreferences();
    }

    void updatePasswordPreferences() {
        if (passwordPreference != null) {
            SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String password = sharedPrefrences.getString("setting_cardholder_password", null);
            // Both null and an empty string count as no password here, and the edit entry stays
            // disabled until a password exists.
            final boolean noPassword = TextUtils.isEmpty(password);
            passwordPreference.setTitle(noPassword ? R.string.setting_password_title : 
                R.string.remove_password);
            passwordPreference.setSummary(noPassword ? R.string.set_password_summary : R.string.a_setting_summary_rm_pwd);
            if (editPasswordPreference != null) {
                editPasswordPreference.setEnabled(!noPassword);
            }
        }
    }
    
    public static boolean hasPassword(Context context) {
        SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(context);
        String password = sharedPrefrences.getString("setting_cardholder_password", null);
        // Only a missing key counts as no password here; a stored empty string returns true,
        // unlike in updatePasswordPreferences.
        return password != null;
    }
    
    /**
     * Shorthand for the five-argument form with isChange false.
     */
    public static void showPasswordDialog(Activity activity, boolean isLogin, Runnable changePassword, boolean clearPassword) {
        showPasswordDialog(activity, isLogin, changePassword, clearPassword, false);
    }
    
    /**
     * With isLogin false, only the set-password title is applied and the fields keep their layout
     * defaults. With isLogin true, the title is chosen for a change, a removal or a plain entry,
     * in that order. The confirm field is shown only for a change, and a show-password checkbox is
     * added.
     */
    public static void showPasswordDialog(Activity activity, boolean isLogin,
            Runnable changePassword, boolean clearPassword, boolean isChange) {
        final View view = View.inflate(activity, R.layout.setting_password_detail, null);
        final EditText pwdEdit = (EditText) view.findViewById(R.id.input_new_password_edit);
        final EditText ok_pwdEdit = (EditText) view.findViewById(R.id.confirm_password_edit);
        AlertDialog.Builder pwdBuilder = CardUtils.newAlertDialogBuilder((Context) activity);
        if (isLogin) {
            int titleId;
            if (isChange) {
                titleId = R.string.a_setting_title_edit_pwd;
            } else if (clearPassword) {
                titleId = R.string.remove_password;
            } else {
                titleId = R.string.input_pwd_hint;
            }
            pwdBuilder.setTitle(titleId);
                        
            ok_pwdEdit.setVisibility(isChange ? View.VISIBLE : View.GONE);
            
            int hintId;
            // Without isChange the main field has no hint. For a change it gets the old-password
            // hint and the confirm field gets the new-password hint.
            if (!isChange) {
                hintId = 0;
                pwdEdit.setHint(null);
            }
            else {            
                hintId = isLogin ? R.string.c_changepwd_hint_old_pwd : R.string.input_new_password;
                pwdEdit.setHint(hintId);
            }
            hintId = isChange ? R.string.c_changepwd_hint_new_pwd : 0;
            if (hintId != 0) {
                ok_pwdEdit.setHint(hintId);
            }
            
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_password_checkbox);
            checkBox.setVisibility(View.VISIBLE);
            // A single listener receives both fields, so the checkbox acts on them together.
            checkBox.setOnCheckedChangeListener(new PasswordVisibilityListener(pwdEdit, ok_pwdEdit));
            
        } else {
            pwdBuilder.setTitle(R.string.setting_password_title);
        }
        
        pwdBuilder.setView(view);
        pwdBuilder.setPositiveButton(android.R.string.ok, new PasswordDialogListener(activity, isLogin, pwdEdit, isChange, ok_pwdEdit, clearPassword, changePassword));
        pwdBuilder.setNegativeButton(android.R.string.cancel, new ExitDialogListener(clearPassword, isChange, activity));
        final AlertDialog pwdDialog = pwdBuilder.create();
        // Only removal dialogs can be dismissed with back or an outside touch; the others need OK
        // or Cancel.
        pwdDialog.setCanceledOnTouchOutside(clearPassword);
        pwdDialog.setCancelable(clearPassword);
        // The keyboard done action goes to the confirm field when setting or changing a password,
        // and otherwise to the single password field.
        DoneActionListener2 listener = new DoneActionListener2(pwdDialog);
        if (!isLogin || isChange) {
            ok_pwdEdit.setOnEditorActionListener(listener);
        }
        else {
            pwdEdit.setOnEditorActionListener(listener);
        }
        pwdDialog.show();
    }
}
