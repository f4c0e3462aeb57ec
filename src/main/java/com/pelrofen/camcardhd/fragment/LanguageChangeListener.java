/*
 * Answers every preference change with false, so the new value is rejected and the preference
 * keeps its stored state.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.Preference;

class LanguageChangeListener implements Preference.OnPreferenceChangeListener
{
    LanguageChangeListener(SettingLanguageFragment frag)
    {
        this.fragment = frag;
    }

    final SettingLanguageFragment fragment;
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        return false;
    }

};
