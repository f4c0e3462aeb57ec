/*
 * Opens the about dialog from SettingAboutFragment.createAboutDialog for the fragment's activity
 * when the preference is clicked, and returns true so the click counts as handled.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.Preference;

class AboutClickListener implements Preference.OnPreferenceClickListener {
    final SettingAboutFragment fragment;
    AboutClickListener(SettingAboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingAboutFragment.createAboutDialog(fragment.getActivity()).show();
        return true;
    }
    
}
