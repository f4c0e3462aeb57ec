/*
 * Opens the password dialog through the five-argument showPasswordDialog overload with no refresh
 * callback, unlike PasswordCheckListener, which passes a RefreshRunnable.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.Preference;

class PasswordClickListener implements Preference.OnPreferenceClickListener {
    
    final SettingGlobalFragment fragment;
    PasswordClickListener(final SettingGlobalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingGlobalFragment.showPasswordDialog(fragment.getActivity(), true, null, false, true);
        return true;
    }
}
