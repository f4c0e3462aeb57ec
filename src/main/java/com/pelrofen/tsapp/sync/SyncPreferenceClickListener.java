/*
 * On click, asks the activity to show its managed dialog with id 102 and reports the click as
 * handled.
 */
package com.pelrofen.tsapp.sync;

import android.preference.Preference;

class SyncPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SyncSettingFragment fragment;
    SyncPreferenceClickListener(SyncSettingFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.getActivity().showDialog(102);
        return true;
    }
}
