/*
 * Reacts to a boolean preference toggle. When it is switched off, it starts MessageService with an
 * explicit intent built from the application context, and switching on does nothing extra.
 * Returning true in both cases lets the new value be saved.
 */
package com.pelrofen.tsapp.sync;

import android.content.Intent;
import android.preference.Preference;

import com.pelrofen.tsapp.message.MessageService;

class SyncPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final SyncSettingFragment fragment;
    SyncPreferenceChangeListener(SyncSettingFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean b = (Boolean)newValue;
        if(!b){
            Intent intent = new Intent(fragment.getActivity().getApplicationContext(),
                    MessageService.class);
            fragment.getActivity().startService(intent);
        }
        return true;
    }
}
