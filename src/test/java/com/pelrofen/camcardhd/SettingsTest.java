/*
 * Drives SettingsActivity under Robolectric on an extra-large landscape configuration. Each test
 * opens one preference fragment with headers hidden, then fires preference click listeners and
 * dialog buttons and checks preferences, toasts, started intents and engine state. open() has to
 * run first in each test, because it sets the controller and fragment fields that the later
 * lookups read. Each UI step is followed by idling the main looper, so posted work and dialogs
 * exist before the assertions. Because setUp runs AsyncTask work inline, the whole flow stays
 * synchronous.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.camcardhd.fragment.SettingAboutFragment;
import com.pelrofen.camcardhd.fragment.SettingGlobalFragment;
import com.pelrofen.camcardhd.fragment.SettingHelpFragment;
import com.pelrofen.camcardhd.fragment.SettingLanguageFragment;
import com.pelrofen.camcardhd.model.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

/** The settings screens as the settings activity shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SettingsTest {

    /**
     * Set by open(); the settings activity whose resources, preferences, started intents and
     * lifecycle the tests use.
     */
    private ActivityController<SettingsActivity> controller;
    /**
     * The first fragment in the activity's fragment manager after open(); later preferences on the
     * same screen are looked up through it.
     */
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        host.Device.install();
        // Runs AsyncTask background work inline on the calling thread, so its results are in place
        // before the looper is idled and the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Launches the settings activity with only the given fragment class (EXTRA_SHOW_FRAGMENT plus
     * EXTRA_NO_HEADERS). It idles the looper so the fragment transaction commits, then returns the
     * preference with that key, or null if the fragment has none.
     */
    private Preference open(Class<?> fragmentClass, String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With headers hidden, the requested fragment is expected to be the first and only one
        // added.
        fragment = (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
        return fragment.findPreference(key);
    }

    /**
     * Calls the preference's click listener directly rather than through the list view, so a
     * preference without a listener throws here. It returns the most recent AlertDialog after the
     * looper is idled.
     */
    private static AlertDialog click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills the new-password and confirm fields of the password dialog and presses its positive
     * button. An empty confirm value is how the removal attempts below are entered.
     */
    private static void enter(AlertDialog dialog, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.input_new_password_edit)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password_edit)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardHolderPasswordSetRefusedAndRemoved() throws Exception {
        // The card-holder password is first set, then a removal is tried with the wrong value,
        // then with the right one.
        Preference password = open(SettingGlobalFragment.class, "setting_cardholder_password");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        enter(click(password), "1234", "1234");
        // The preference holds the password in AesCrypt form, and decrypting it with that string
        // must give back 1234. Once a password is set, the title switches to the remove-password
        // text.
        assertEquals("1234", AesCrypt.decrypt("camcardhd", prefs.getString("setting_cardholder_password", null)));
        assertEquals(controller.get().getString(R.string.remove_password), password.getTitle());

        // With a password set, the same preference opens the removal path. A wrong 9999 gives the
        // incorrect-password toast, and the password is kept.
        enter(click(password), "9999", "");
        assertEquals(controller.get().getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(SettingGlobalFragment.hasPassword(controller.get()));

        // Only the matching 1234 removes it, after which hasPassword returns false.
        enter(click(password), "1234", "");
        assertFalse(SettingGlobalFragment.hasPassword(controller.get()));
    }

    /**
     * The camera app gets an address for the add-card photo; what it writes there opens in the
     * viewer, also when the screen was rebuilt (turned) while the camera app was open.
     */
    @Test
    public void systemCameraPhotoOpensInTheViewer() throws Exception {
        CheckBoxPreference system = (CheckBoxPreference) open(SettingGlobalFragment.class,
                "setting_use_system_camera");
        // Checking the box and then clicking it brings up a dialog, which is closed here with its
        // neutral button.
        system.setChecked(true);
        click(system).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A fresh main screen reads the setting, so its add-card item is expected to start the
        // ACTION_IMAGE_CAPTURE intent.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.main_add_card);
        Intent camera = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = CaptureTestSupport.card("Kim Shaw");
        // Writes the photo through the content resolver to the EXTRA_OUTPUT Uri, as a camera app
        // would, before any result is delivered.
        OutputStream out = home.get().getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        out.write(photo);
        out.close();
        // recreate() replaces the activity, as turning the screen would, and the result goes to
        // the new instance. The output location therefore has to be kept across the rebuild for
        // the viewer to find the photo.
        MainActivity main = home.recreate().get();
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer's data path must point at a file of exactly the written length.
        assertEquals(photo.length, new File(viewer.getData().getPath()).length());
    }

    @Test
    public void ocrLanguagesReachTheEngine() {
        // Ticks the fourth language key and then pauses and stops the settings screen. The
        // engine's language mask must then equal flagBits[3] exactly, with no other language bit
        // set.
        CheckBoxPreference japanese = (CheckBoxPreference) open(SettingLanguageFragment.class,
                Constants.languageSettingKeys[3]);
        japanese.setChecked(true);
        controller.pause().stop();
        assertEquals(Constants.flagBits[3], BCREngine.mLanguages);
    }

    @Test
    public void helpReopensTipsAndReportsWithZippedLog() {
        Preference tips = open(SettingHelpFragment.class, "setting_help_reset_tutorial");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        // commit() writes synchronously, so the flag is already false when MainActivity is built
        // and leaves its tip out.
        prefs.edit().putBoolean("setting_tips_main", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(main.get().findViewById(R.id.tips_main));
        click(tips);
        // The reset preference removes the key rather than writing true into it.
        assertFalse(prefs.contains("setting_tips_main"));
        // back on the main screen, its tip shows again
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tips_main).getVisibility());

        // Report dialog with the attachment box ticked. The positive button is expected to start a
        // chooser around an ACTION_SEND whose stream is a .zip file and whose subject is the lite
        // error-report string.
        AlertDialog report = click(fragment.findPreference("setting_report_log"));
        ((CheckBox) report.findViewById(R.id.report_attachment)).setChecked(true);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The mail intent is nested inside the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".zip"));
        assertEquals(controller.get().getString(R.string.bcr_error_report_lite_subject),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutAndRecommend() {
        // The about dialog's message must contain the app_version string. The recommend preference
        // then starts a chooser whose inner intent's text includes the android_market_url string.
        AlertDialog about = click(open(SettingAboutFragment.class, "setting_about"));
        String version = controller.get().getString(R.string.app_version);
        assertTrue(((TextView) about.findViewById(R.id.message)).getText().toString().contains(version));

        click(fragment.findPreference("setting_recommend"));
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(controller.get().getString(R.string.android_market_url)));
    }
}
