package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelrofen.camcardhd.fragment.GuideWithLoginFragment;
import com.pelrofen.camcardhd.fragment.LauncherFragment;
import com.pelrofen.tsapp.HDLoginAccountFragment;

/**
 * Hosts the guide (first run) or the login/register choice in fragment_stub. Started with the
 * action "login_action" (CheckLoginStateActivity, request 120) or the RELOGIN notification it
 * shows the login form, and a login ends it with RESULT_OK (RELOGIN keeps the stored e-mail).
 * The settings start it with LOGIN_CHANGE_PWD: the login then opens ChangePasswordActivity.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        if (savedInstanceState != null) {
            return;
        }
        String action = getIntent().getAction();
        Fragment fragment;
        if ("login_action".equals(action) || "com.pelrofen.camcard.RELOGIN".equals(action)
                || "com.pelrofen.camcard.LOGIN_CHANGE_PWD".equals(action)) {
            fragment = new HDLoginAccountFragment();
            Bundle args = new Bundle();
            args.putString("ACTION", "login_action".equals(action)
                    ? "com.pelrofen.camcard.LOGIN_SYNC" : action);
            fragment.setArguments(args);
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_guide", true)) {
            fragment = new GuideWithLoginFragment();
        } else {
            fragment = new LauncherFragment();
        }
        getFragmentManager().beginTransaction().add(R.id.fragment_stub, fragment).commit();
    }

    /**
     * After a login from the launcher: the main screen replaces the launcher, or, when the login
     * was asked for by the settings (change password), the settings show again.
     */
    public static void openMainOrSettings(Activity activity) {
        if ("com.pelrofen.camcard.LOGIN_CHANGE_PWD".equals(activity.getIntent().getAction())) {
            activity.finish();
        } else {
            new RestartMainRunnable(activity).run();
        }
    }
}
