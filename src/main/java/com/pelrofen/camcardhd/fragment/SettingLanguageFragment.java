/*
 * Language preferences for the recognition engine. The first language key gets a
 * LanguageChangeListener. When the screen stops, the stored checkbox values are combined into one
 * bit mask and passed to BCREngine.setLanguage.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.Constants;

/**
 * Preference UI for updating languages
 *
 */
public class SettingLanguageFragment extends PreferenceFragment {
    
    public SettingLanguageFragment() {
        super();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_language_preference);
        CheckBoxPreference preference = (CheckBoxPreference)findPreference(Constants.languageSettingKeys[0]); 
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new LanguageChangeListener(this));
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * Each key whose stored boolean is true ORs in the flagBits entry at the same index, so the
     * two arrays must stay aligned; missing keys count as false. For example, keys 0 and 2 set
     * with bits 1 and 4 give 5, and with none set the engine gets 0.
     */
    public static void applyLanguageSettings(final SharedPreferences pref) {
        final int length = Constants.languageSettingKeys.length;
        int languageFlags = 0;
        for (int i = 0; i < length; i++) {
            if (pref.getBoolean(Constants.languageSettingKeys[i], false)) {
                languageFlags |= Constants.flagBits[i];
            }
        }
        BCREngine.setLanguage(languageFlags);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Applying the settings in onStop sends the choices made on this screen to the engine
        // once, as the screen stops.
        applyLanguageSettings(this.getPreferenceManager().getSharedPreferences());
    }
}
