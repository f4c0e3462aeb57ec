/*
 * When the preference is clicked, asks SettingHelpFragment to clear its tip preferences, shows a
 * long guide-reopen toast, and returns true so the click counts as handled.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.Preference;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;

class GuideClickListener implements Preference.OnPreferenceClickListener {
    final SettingHelpFragment fragment;

    GuideClickListener(SettingHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.clearTipsPreferences();
        Toast.makeText(fragment.getActivity(),
                R.string.a_help_msg_guide_reopen, Toast.LENGTH_LONG)
                .show();
        return true;
    }

}
