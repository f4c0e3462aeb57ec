/*
 * Walks the account screens of LauncherActivity, ChangePasswordActivity and the sync settings
 * through their views. Each test gets a local cloud server from the Cloud rule, and AsyncTask work
 * runs inline. setUp sets setting_guide to false before any activity starts. Account state is
 * seeded through EurekaClient calls (signUp, signIn) or by writing the default preferences
 * directly. Results are read back from toasts, the fragment in the fragment_stub container,
 * preferences, provider rows and started intents. Every view action idles the main looper, so
 * fragment transactions and posted work finish before the next assertion.
 */
package com.pelrofen.tsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.Cards;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.LauncherActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.SettingsActivity;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloudserver.Cloud;
import com.pelrofen.tsapp.sync.SyncSettingFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Login, register, password reset and change, and logout through the screens, against the cloud
 * stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class AccountScreensTest {

    /**
     * The address the tests register and sign in with.
     */
    static final String ANN = "ann@mail.test";

    @Rule
    public Cloud cloud = new Cloud();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host.Device.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("setting_guide", false).commit();
    }

    /**
     * Idles first so that pending fragment transactions commit, then returns the fragment now in
     * the stub container, or null if none is there.
     */
    private static Fragment stub(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_stub);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the view and then idles the looper, so the handler's posted work and any fragment
     * change are done when this returns.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers straight through the client with the default locale, without the screens, so that
     * an account already exists when a test starts.
     */
    private static void signUp(String email, String password) {
        EurekaClient.registerEmail(email, password, "", "", Locale.getDefault().toString(), "");
    }

    private static void toast(int id) {
        // Compares the latest toast with the string resource, so it checks the most recent message
        // only.
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerThenLoginMovesCardsToTheAccount() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        stub(launcher);
        click(launcher, R.id.btn_register);
        type(launcher, R.id.register_email, ANN);
        type(launcher, R.id.register_pwd, "secret1");
        click(launcher, R.id.send_btn);
        // After sending, the check-state screen appears with resend disabled and a label ending in
        // a countdown of (60).
        assertTrue(stub(launcher) instanceof CheckStateFragment);
        Button resend = (Button) launcher.findViewById(R.id.check_state_resend);
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().endsWith("(60)"));

        click(launcher, R.id.check_state_login);
        assertTrue(stub(launcher) instanceof HDLoginAccountFragment);
        click(launcher, R.id.login_btn);
        // An empty email gives the format toast; a wrong password on a valid email then gives the
        // email/password error.
        toast(R.string.email_format_wrong);
        type(launcher, R.id.login_email, ANN);
        type(launcher, R.id.login_pwd, "wrong12");
        click(launcher, R.id.login_btn);
        toast(R.string.c_tianshu_error_email_pwd);

        // A card created before login, with a data row of mimetype 12 whose data2 holds an image
        // path under the no-account folder. Logging in must attach the card to the new account and
        // move that path under the account's UID folder.
        long cardId = Cards.card("Bo", new Object[] {12, "data2", CardUtils.baseDir + "noaccount@default/a.jpg"});
        type(launcher, R.id.login_pwd, "secret1");
        click(launcher, R.id.login_btn);
        long account = prefs.getLong("Account_ID", -1);
        // A positive Account_ID is written only after login succeeds.
        assertTrue(account > 0);
        Cursor cursor = launcher.getContentResolver().query(ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId),
                new String[] {"sync_account_id"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(account, cursor.getLong(0));
        cursor.close();
        cursor = launcher.getContentResolver().query(ContentUris.withAppendedId(ContactsDataContract.personUri,
                cardId), new String[] {"data2"}, "content_mimetype=12", null, null);
        assertTrue(cursor.moveToFirst());
        // The no-account folder in the path is replaced by the account's UID, giving baseDir + UID
        // + /a.jpg.
        assertEquals(CardUtils.baseDir + prefs.getString("Account_UID", null) + "/a.jpg", cursor.getString(0));
        cursor.close();
        // Login from the launcher then opens the main screen.
        assertEquals("com.pelrofen.camcardhd.MainActivity",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findPassword() {
        signUp(ANN, "secret1");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        stub(launcher);
        click(launcher, R.id.btn_login);
        type(launcher, R.id.login_email, "bob@mail.test");
        click(launcher, R.id.find_pwd_btn);
        assertTrue(stub(launcher) instanceof FindPasswordFragment);
        // Sending before anything is typed on this form gives the not-registered toast; the other
        // address had only been entered on the login screen.
        click(launcher, R.id.find_pwd_send);
        toast(R.string.c_globat_email_not_reg);
        type(launcher, R.id.find_pwd_email, ANN);
        click(launcher, R.id.find_pwd_send);
        assertTrue(stub(launcher) instanceof CheckStateFragment);
        assertTrue(((TextView) launcher.findViewById(R.id.check_state_msg)).getText().toString().contains(ANN));
    }

    @Test
    public void registeredEmailIsRefused() {
        signUp(ANN, "secret1");
        // After a login as well, the address is known to the server, so registering it again from
        // the screen gives the already-registered toast.
        EurekaClient.login(ANN, "secret1", "Android-" + Build.MODEL, "id", "app");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        stub(launcher);
        click(launcher, R.id.btn_register);
        type(launcher, R.id.register_email, ANN);
        type(launcher, R.id.register_pwd, "secret1");
        click(launcher, R.id.send_btn);
        toast(R.string.c_tianshu_error_email_reg);
    }

    @Test
    public void loginAskedByAScreenReturnsOk() {
        signUp(ANN, "secret1");
        // The login_action intent opens straight on the login fragment, and a successful login
        // sets RESULT_OK and finishes the activity.
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).setAction("login_action");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, ask).setup().get();
        assertTrue(stub(launcher) instanceof HDLoginAccountFragment);
        type(launcher, R.id.login_email, ANN);
        type(launcher, R.id.login_pwd, "secret1");
        click(launcher, R.id.login_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Registers and logs in through the client, then writes the preferences the app reads for a
     * signed-in account: the address, id 1, and the password in AesCrypt form keyed by the
     * address.
     */
    private void signIn() throws Exception {
        signUp(ANN, "secret1");
        EurekaClient.login(ANN, "secret1", "Android-" + Build.MODEL, "id", "app");
        prefs.edit().putString("Account", ANN).putLong("Account_ID", 1)
                .putString("Password", AesCrypt.encrypt(ANN, "secret1")).commit();
    }

    @Test
    public void changePassword() throws Exception {
        // A wrong old password gives the email/password error toast and keeps the screen. With the
        // right one the change succeeds, the activity finishes, and the stored Password decrypts
        // to the new value.
        signIn();
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.change_pwd_old, "wrong12");
        type(change, R.id.change_pwd_new, "secret2");
        type(change, R.id.change_pwd_confirm, "secret2");
        click(change, R.id.change_pwd_submit);
        toast(R.string.c_tianshu_error_email_pwd);
        type(change, R.id.change_pwd_old, "secret1");
        click(change, R.id.change_pwd_submit);
        toast(R.string.c_changepwd_toast_success);
        assertTrue(change.isFinishing());
        assertEquals("secret2", AesCrypt.decrypt(ANN, prefs.getString("Password", null)));
    }

    /** The account and sync settings. */
    private Activity syncSettings() throws Exception {
        signIn();
        // Shows only SyncSettingFragment with headers hidden, in the same way as the global
        // settings tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SyncSettingFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Calls the preference's own click listener, then presses the positive button of the dialog it
     * shows, so both preferences used with it confirm through a dialog.
     */
    private static void clickPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardRecoveryDownloadsEverythingAgain() throws Exception {
        // An account row with data_revision 7 is inserted. After signIn has written id 1,
        // Account_ID is pointed at this row, so the recovery acts on it.
        ContentValues account = new ContentValues();
        account.put("account_name", ANN);
        account.put("data_revision", 7);
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AccountsContract.CONTENT_URI, account));
        Activity settings = syncSettings();
        prefs.edit().putLong("Account_ID", id).commit();
        clickPreference(settings, "setting_card_recovery");
        Cursor cursor = settings.getContentResolver().query(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, id),
                new String[] {"data_revision"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Recovery resets the revision to 0, so the following sync fetches every card again.
        assertEquals(0, cursor.getInt(0));
        cursor.close();
        // Other services may have been started earlier, so the queue is drained until the
        // manual-sync action turns up; a null means it never started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !"com.pelrofen.camcard_SYNC_MANUNAL".equals(started.getAction())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue(started != null);
    }

    @Test
    public void logoutShowsTheLoginChoice() throws Exception {
        Activity settings = syncSettings();
        // Logout removes Account_ID and invalidates the client token, then starts the launcher.
        clickPreference(settings, "setting_card_logout");
        assertFalse(prefs.contains("Account_ID"));
        assertFalse(EurekaClient.getConfig().isTokenValid());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        // Built from the logout intent, the launcher shows LauncherFragment rather than a login or
        // register form.
        assertTrue(stub(launcher) instanceof com.pelrofen.camcardhd.fragment.LauncherFragment);
    }
}
