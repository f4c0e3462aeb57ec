/*
 * Handles a click on the logout preference by showing a Holo light confirmation dialog. OK hands
 * control to LogoutConfirmListener, which starts the logout task, while cancel only closes the
 * dialog. Returning true marks the click as handled.
 */
package com.pelrofen.tsapp.sync;

import android.app.AlertDialog;
import android.preference.Preference;

import com.pelrofen.camcardhd.R;

class LogoutClickListener implements Preference.OnPreferenceClickListener {
    final SyncSettingFragment fragment;

    LogoutClickListener(SyncSettingFragment fragment){
        this.fragment = fragment;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(fragment.getActivity(), 
                AlertDialog.THEME_HOLO_LIGHT);
        dlg.setTitle(R.string.dlg_title);
        dlg.setMessage(R.string.a_setting_msg_logout);
        dlg.setPositiveButton(android.R.string.ok, new LogoutConfirmListener(this));
        dlg.setNegativeButton(android.R.string.cancel, null);
        dlg.show();
        return true;
    }
}
