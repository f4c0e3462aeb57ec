package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pelrofen.camcardhd.fragment.SettingGlobalFragment;
import com.pelrofen.camcardhd.model.CardUtils;

/**
 * The launcher gate: on a tablet it goes on to the main screen when an account is signed in and
 * to the launcher (guide, login, register) otherwise. On a smaller screen it offers the phone
 * edition and closes. A card-holder password is asked for first.
 */
public class MainAgencyActivity extends Activity {

    private boolean passwordAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().post(new MainAgencyCheckRunnable(this));
    }

    /**
     * False, with the phone-edition dialog shown, when the screen is not a tablet's, and, the
     * first time, with the card-holder password dialog shown when a password is set: that dialog
     * runs the check again after the right password and closes the gate on cancel.
     */
    boolean ensureLoggedIn() {
        if (CamCardHDApplication.isLargeScreen()) {
            if (!passwordAsked && SettingGlobalFragment.hasPassword(this)) {
                passwordAsked = true;
                SettingGlobalFragment.showPasswordDialog(this, true, new MainAgencyCheckRunnable(this), false);
                return false;
            }
            return true;
        }
        AlertDialog dialog = CardUtils.newAlertDialogBuilder(this)
                .setTitle(R.string.dlg_title)
                .setMessage(R.string.a_msg_down_grade)
                .setPositiveButton(android.R.string.ok, new MarketDownloadClickListener(this))
                .setNegativeButton(android.R.string.cancel, new MainAgencyCloseClickListener(this))
                .setOnKeyListener(new MainAgencyKeyListener(this))
                .create();
        dialog.setOnDismissListener(new MainAgencyDismissListener(this));
        dialog.show();
        return false;
    }

    void routeToTarget() {
        Intent intent;
        if (PreferenceManager.getDefaultSharedPreferences(this).getLong("Account_ID", -1) > 0) {
            intent = new Intent().setClassName(this, "com.pelrofen.camcardhd.MainActivity");
        } else {
            intent = new Intent(this, LauncherActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
