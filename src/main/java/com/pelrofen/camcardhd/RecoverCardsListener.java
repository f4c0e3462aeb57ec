/*
 * Runs when the user confirms the recovery dialog that SettingsActivity builds: it zeroes both
 * revision columns of the signed-in account's row, then asks SyncService for a manual sync.
 */
package com.pelrofen.camcardhd;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.tsapp.sync.SyncService;

/**
 * Card recovery: the account's folder revisions go back to 0, so the sync started here downloads
 * every card and group of the account again.
 */
class RecoverCardsListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    RecoverCardsListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Account_ID is the same preference SettingsActivity checks to decide whether an account
        // is signed in.
        long accountId = PreferenceManager.getDefaultSharedPreferences(activity).getLong("Account_ID", -1);
        ContentValues values = new ContentValues();
        values.put("data_revision", 0);
        values.put("group_revision", 0);
        // The row update finishes before the service starts, so the sync reads the zeroed
        // revisions.
        activity.getContentResolver().update(
                ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId), values, null, null);
        Intent intent = new Intent(activity, SyncService.class);
        intent.setAction("com.pelrofen.camcard_SYNC_MANUNAL");
        activity.startService(intent);
    }
}
