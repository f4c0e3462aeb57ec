/*
 * Help settings screen. It loads its preference XML and wires the reset-tutorial entry, if
 * present, to a GuideClickListener and the report-log entry to a ReportLogClickListener.
 * clearTipsPreferences removes four stored tip keys.
 */
package com.pelrofen.camcardhd.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pelrofen.camcardhd.R;

public class SettingHelpFragment extends PreferenceFragment {
    
    public static final String lineSeparator = System.getProperty("line.separator");
    
    public SettingHelpFragment() {
        super();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_help);
        Preference preference = findPreference("setting_help_reset_tutorial");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new GuideClickListener(this));
        }
        
        // The report-log entry is used without a null check, unlike the reset-tutorial entry.
        findPreference("setting_report_log").setOnPreferenceClickListener(new ReportLogClickListener(this));
    }
    
    /**
     * commit writes synchronously, so the keys are gone when this returns; removing a key that is
     * already absent has no effect.
     */
    final void clearTipsPreferences() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("setting_tips_main").remove("setting_tips_main_edit")
            .remove("setting_tips_edit").remove("setting_tips_mycard").commit();
    }

}
