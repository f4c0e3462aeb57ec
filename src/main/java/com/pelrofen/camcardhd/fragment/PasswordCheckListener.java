/*
 * Opens the password dialog, in checking mode when a password already exists, and passes it a
 * RefreshRunnable that calls the fragment's updatePasswordPreferences.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.Preference;

class PasswordCheckListener implements Preference.OnPreferenceClickListener {

    final SettingGlobalFragment fragment;
    
    PasswordCheckListener(final SettingGlobalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean checking = SettingGlobalFragment.hasPassword(fragment.getActivity());
        RefreshRunnable refresh = new RefreshRunnable(this);
        SettingGlobalFragment.showPasswordDialog(fragment.getActivity(), checking, refresh, true);
        return true;
    }
}
