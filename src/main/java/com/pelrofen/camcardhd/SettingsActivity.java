/*
 * Builds the header list in display order; each header opens either a fragment inside this
 * activity or, when its fragment is null, a separate activity by intent. isValidFragment accepts
 * exactly the five fragment classes named in the headers, and onCreateDialog serves dialog 102
 * with RecoverCardsListener on its OK button.
 */
package com.pelrofen.camcardhd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelrofen.camcardhd.fragment.SettingAboutFragment;
import com.pelrofen.camcardhd.fragment.SettingGlobalFragment;
import com.pelrofen.camcardhd.fragment.SettingHelpFragment;
import com.pelrofen.camcardhd.fragment.SettingLanguageFragment;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncSettingFragment;

import java.util.List;

/**
 * The settings screen: one header per settings fragment (account and sync only while an account
 * is signed in), plus the help pages and the update check. Dialog 102 is the card recovery that
 * SyncSettingFragment asks for.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        addHeader(target, R.string.header_global, SettingGlobalFragment.class.getName(), null);
        addHeader(target, R.string.header_language, SettingLanguageFragment.class.getName(), null);
        // An account counts as signed in only for a stored id above 0, so the default -1 and an id
        // of 0 both hide the sync and change-password headers.
        if (PreferenceManager.getDefaultSharedPreferences(this).getLong("Account_ID", -1) > 0) {
            addHeader(target, R.string.header_sync, SyncSettingFragment.class.getName(), null);
            // This header has no fragment, so tapping it starts the launcher with the
            // change-password action instead of showing a pane.
            addHeader(target, R.string.header_change_pwd, null, new Intent(this, LauncherActivity.class)
                    .setAction("com.pelrofen.camcard.LOGIN_CHANGE_PWD"));
        }
        addHeader(target, R.string.header_help, SettingHelpFragment.class.getName(), null);
        addHeader(target, R.string.title_about, SettingAboutFragment.class.getName(), null);
        addHeader(target, R.string.help_title, null, new Intent(this, HelpActivity.class));
        addHeader(target, R.string.header_update, null, new Intent(this, UpdateAppActivity.class));
    }

    /**
     * The title comes from a string resource; each call here passes exactly one of fragment and
     * intent as non-null.
     */
    private static void addHeader(List<Header> target, int titleRes, String fragment, Intent intent) {
        Header header = new Header();
        header.titleRes = titleRes;
        header.fragment = fragment;
        header.intent = intent;
        target.add(header);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The sync fragment is accepted even when its header is hidden, so this check does not
        // depend on the sign-in state.
        return SettingGlobalFragment.class.getName().equals(fragmentName)
                || SettingLanguageFragment.class.getName().equals(fragmentName)
                || SyncSettingFragment.class.getName().equals(fragmentName)
                || SettingHelpFragment.class.getName().equals(fragmentName)
                || SettingAboutFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 102) {
            return super.onCreateDialog(id);
        }
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.pref_card_recovery);
        builder.setMessage(R.string.dlg_card_recovery);
        builder.setPositiveButton(android.R.string.ok, new RecoverCardsListener(this));
        // Cancel has no listener, so it only closes the dialog and the revisions stay as they are.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
