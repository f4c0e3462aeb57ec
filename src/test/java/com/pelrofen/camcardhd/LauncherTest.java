/*
 * Drives the launch activities under Robolectric on an extra-large landscape configuration and
 * checks where the gate activity sends the user and which fragment the launcher shows. The tests
 * and helpers share the app's default preferences, so keys such as Account_ID are written there
 * before an activity is built. Each build is followed by idling the main looper, so posted work
 * and fragment transactions have run before anything is read back. Routing is read from the next
 * intent the gate started.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.pelrofen.camcardhd.fragment.GuideWithLoginFragment;
import com.pelrofen.camcardhd.fragment.LauncherFragment;
import com.pelrofen.tsapp.HDLoginAccountFragment;
import com.pelrofen.tsapp.RegisterAccountFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher gate and the guide and login choice, as the manifest starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LauncherTest {

    /**
     * The same store the gate and launcher read, so a value committed here before building an
     * activity decides its route.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds and fully starts the gate, drains posted main-thread work, then requires that the
     * gate finished itself. The returned intent is null if nothing was started, and callers would
     * then fail on getComponent.
     */
    private static Intent gate() {
        Activity gate = Robolectric.buildActivity(MainAgencyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        return shadowOf(gate).getNextStartedActivity();
    }

    /**
     * Idles first because fragment transactions are committed asynchronously; the lookup by the
     * stub container id only sees the new fragment after they run.
     */
    private static Fragment stub(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_stub);
    }

    @Test
    public void gateRoutesByAccount() {
        // With no Account_ID stored the gate opens LauncherActivity. Once an id is committed (3
        // here) it opens the main activity, named as a string. commit writes synchronously, so the
        // second gate call already sees the id.
        assertEquals(LauncherActivity.class.getName(), gate().getComponent().getClassName());
        prefs().edit().putLong("Account_ID", 3).commit();
        assertEquals("com.pelrofen.camcardhd.MainActivity", gate().getComponent().getClassName());
    }

    @Test
    public void gateAsksTheCardHolderPassword() throws Exception {
        // The device setup runs before the gate is built. A stored card-holder password, the value
        // AesCrypt.encrypt returns for the two strings shown, makes the gate show a password
        // dialog instead of routing at once.
        host.Device.install();
        prefs().edit().putString("setting_cardholder_password",
                com.pelrofen.camcardhd.crypto.AesCrypt.encrypt("camcardhd", "1234")).commit();
        Activity gate = Robolectric.buildActivity(MainAgencyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.input_new_password_edit)).setText("1234");
        // Typing the plain 1234 and confirming passes the check; the looper is idled so any posted
        // start runs before the launcher intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void gateOffersPhoneEditionOnSmallScreen() {
        Activity gate = Robolectric.buildActivity(MainAgencyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gate).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
    }

    @Test
    public void refusedCredentialsAskForALoginOnResume() {
        // Posting the no-match notice yields exactly one notification. A CheckLoginStateActivity
        // then starts a login_action intent for result with request code 120 on a pause and resume
        // cycle.
        CamCardHDApplication.notifyEmailPwdNoMatch(RuntimeEnvironment.getApplication());
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        org.robolectric.android.controller.ActivityController<CheckLoginStateActivity> screen =
                Robolectric.buildActivity(CheckLoginStateActivity.class).setup();
        screen.pause().resume();
        org.robolectric.shadows.ShadowActivity.IntentForResult login =
                shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals("login_action", login.intent.getAction());
        assertEquals(120, login.requestCode);
    }

    @Test
    public void guideThenRegisterThenLoginChoice() {
        // On first run the stub holds the guide. Moving the pager to index 2, the third page,
        // stores false for setting_guide, which defaults to true when absent. The register button
        // then swaps in the register fragment.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Fragment guide = stub(launcher);
        assertTrue(guide instanceof GuideWithLoginFragment);
        ViewPager pager = (ViewPager) launcher.findViewById(R.id.guide_pages);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("setting_guide", true));
        launcher.findViewById(R.id.btn_register).performClick();
        assertTrue(stub(launcher) instanceof RegisterAccountFragment);

        // after the first run the launcher offers login or register
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A second launcher, built after setting_guide was cleared, gets the login-or-register
        // fragment. Its login button replaces it with the login fragment.
        assertTrue(stub(launcher) instanceof LauncherFragment);
        launcher.findViewById(R.id.btn_login).performClick();
        assertTrue(stub(launcher) instanceof HDLoginAccountFragment);
    }
}
