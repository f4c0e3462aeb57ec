/*
 * Shows a notice about using the system camera when the check-box preference is clicked and ends
 * up checked; unchecking shows nothing.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.pelrofen.camcardhd.R;

class SystemCameraClickListener implements Preference.OnPreferenceClickListener {

    final SettingGlobalFragment fragment;
    final CheckBoxPreference preference;
    
    SystemCameraClickListener(SettingGlobalFragment fragment, CheckBoxPreference cb) {
        this.fragment = fragment;
        preference = cb;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Reads the stored check-box field, not the click argument; the framework toggles a
        // check-box preference before calling its click listener, so checked means the user just
        // turned it on.
        if (this.preference.isChecked()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    fragment.getActivity(),
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(R.string.dlg_title);
            builder.setMessage(R.string.note_use_system_camera);
            builder.setNeutralButton(android.R.string.ok, null);
            // The dialog cannot be cancelled, so the user must press OK, whose null listener only
            // closes the dialog.
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
        return true;
    }

}
