/*
 * Stores a checkbox's state under the default-preferences key setting_always_show_choose_account
 * each time it is toggled.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

class AlwaysShowChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final ChooseAccountsDialogFragment fragment;

    AlwaysShowChangeListener(ChooseAccountsDialogFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // commit writes synchronously, so the value is stored before this callback returns.
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
                .putBoolean("setting_always_show_choose_account", isChecked).commit();
    }
}
