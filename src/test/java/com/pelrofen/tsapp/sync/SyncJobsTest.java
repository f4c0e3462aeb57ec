/*
 * Runs the app's sync service end to end against the Cloud rule's in-process server, signing in
 * through the launcher screen as a user would. Each sync is started by handing an intent to a
 * SyncService. The test then waits for the result, which a listener pushes into the shared results
 * queue. setUp makes AsyncTasks run inline, drops the SyncManager singleton and registers ANN.
 * tearDown clears the preferences again. The first test acts out several installs on one account
 * by wiping rows, images and preferences between logins, so anything the next login sees must have
 * come through the server.
 */
package com.pelrofen.tsapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.Cards;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.LauncherActivity;
import com.pelrofen.camcardhd.MainActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.SettingsActivity;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloudserver.Cloud;
import com.pelrofen.e.message.TianshuMessage;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.sync.FolderSync;
import com.pelrofen.sync.SyncStatus;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.tsapp.message.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sync against the cloud stand-in: cards, groups, the default my card and card images go from
 * one device to another; a folder-update message and a network change start syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * The single account of these tests; setUp registers it with "secret1", which login() types,
     * and the server activates it on that first login.
     */
    static final String ANN = "ann@mail.test";

    /**
     * The syncScreen test stops this rule's server so that the following sync fails.
     */
    @Rule
    public Cloud cloud = new Cloud();
    private Context app;
    private SharedPreferences prefs;
    private ContentResolver resolver;
    /**
     * A blocking queue, so listener callbacks from sync threads can add while the test thread
     * polls with a timeout.
     */
    private final LinkedBlockingQueue<SyncStatus> results = new LinkedBlockingQueue<SyncStatus>();

    @Before
    public void setUp() throws IOException {
        // Each AsyncTask now runs on the thread that executes it, so its work is done before
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        resolver = app.getContentResolver();
        // Drops a SyncManager left by an earlier test in the same JVM.
        SyncManager.instance = null;
        host.Device.install();
        EurekaClient.registerEmail(ANN, "secret1", "", "", "en_US", "");
    }

    @After
    public void tearDown() {
        // the message thread (it outlives the test) parks once sync is off
        prefs.edit().clear().commit();
    }

    /** Logs in on the launcher's login screen, as a new user does; returns the account row. */
    private long login() {
        EurekaClient.clearSession();
        prefs.edit().putBoolean("setting_guide", false).commit();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs the launcher's posted work before the login button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) launcher.findViewById(R.id.login_email)).setText(ANN);
        ((TextView) launcher.findViewById(R.id.login_pwd)).setText("secret1");
        launcher.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads -1 when the login stored no account id.
        return prefs.getLong("Account_ID", -1);
    }

    /** What clearing the app's data leaves: no rows, no preferences, no images. */
    private void clearData() throws IOException {
        resolver.delete(CardsContract.syncUri, null, null);
        resolver.delete(GroupsContract.CONTENT_URI, null, null);
        resolver.delete(RelationshipContract.CONTENT_URI, null, null);
        resolver.delete(AccountsContract.CONTENT_URI, null, null);
        // imageDir() reads Account_UID, so releasing the adapter and deleting the files must come
        // before the preferences are cleared below; afterwards it would resolve to the "x" folder.
        FileSyncAdapter.getInstance(imageDir().getPath(), CamCardUtil.imageFolderName).release();
        for (File f : imageDir().listFiles()) {
            f.delete();
        }
        prefs.edit().clear().commit();
        // Ends the client session too, so the next login() goes through the login screen again.
        EurekaClient.clearSession();
    }

    private File imageDir() {
        // The per-account image folder: appDir followed by the stored UID, or by "x" when no UID
        // is stored, as right after clearData.
        return new File(CamCardUtil.appDir + prefs.getString("Account_UID", "x"));
    }

    /** A manual sync (SyncPreference's click) through SyncService; returns its result. */
    private SyncStatus sync() throws InterruptedException {
        return sync(new Intent("com.pelrofen.camcard_SYNC_MANUNAL"));
    }

    private SyncStatus sync(Intent intent) throws InterruptedException {
        // Creates a fresh SyncService for each call, unlike the tests that pass
        // host.Device.syncService to the three-argument sync.
        return sync(intent, Robolectric.buildService(SyncService.class, intent).create().get());
    }

    /** Puts each failure the service reports, 200 for success, into results. */
    private SyncListener listen(SyncService service) {
        // The other two callbacks do nothing, so only onSyncFailure ends a wait.
        SyncListener listener = new SyncListener() {
            public void onSyncFailure(SyncStatus reason) {
                results.add(reason);
            }

            public void onSyncComplete(SyncStatus status) {
            }

            public void onSyncError(int errorCount) {
            }
        };
        service.addListener(listener);
        return listener;
    }

    /** Hands the intent to SyncService and waits for the result of the sync it starts. */
    private SyncStatus sync(Intent intent, SyncService service) throws InterruptedException {
        // The listener is added before onStartCommand, so a result reported during that call is
        // not lost.
        SyncListener listener = listen(service);
        service.onStartCommand(intent, 0, 1);
        SyncStatus result = null;
        // a normal sync waits a few seconds on the (simulated) clock first
        for (int i = 0; i < 600 && result == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        // Without this, later syncs on the same service would also feed results through this
        // listener.
        service.removeListener(listener);
        return result;
    }

    private static long card(String given, String family) {
        // card("Bo", "Li") stores "Bo Li", "Bo" and "Li" as data1 to data3; find() matches the
        // data2 value.
        return Cards.card(given, new Object[] {1, "data1", given + " " + family, "data2", given, "data3", family});
    }

    /** The card with this given name: its id, or -1. */
    private long find(String given) {
        Cursor c = resolver.query(ContactsDataContract.CONTENT_URI, new String[] {"contact_id"},
                "content_mimetype=1 AND data2=?", new String[] {given}, null);
        // Only the first matching row is read.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private String one(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] {column}, selection, args, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void cardsGroupsImagesAndTheDefaultCardTravel() throws Exception {
        // device A
        login();
        long bo = card("Bo", "Li");
        long cy = card("Cy", "Wu");
        ContentValues v = new ContentValues();
        v.put("group_name", "Friends");
        long friends = ContentUris.parseId(resolver.insert(GroupsContract.CONTENT_URI, v));
        v.clear();
        v.put("contact_id", bo);
        v.put("group_id", friends);
        resolver.insert(RelationshipContract.CONTENT_URI, v);
        // Device B later checks that the def_mycard column holds Bo's new local id.
        CamCardUtil.setDefaultMyCard(app, bo);
        byte[] jpg = {1, 2, 3, 4};
        imageDir().mkdirs();
        // Writes 4 bytes into the account's image folder and registers the file with the image
        // adapter, so the first sync uploads it.
        Files.write(new File(imageDir(), "bo.jpg").toPath(), jpg);
        FileSyncAdapter.getInstance(imageDir().getPath(), CamCardUtil.imageFolderName)
                .addLocalFile(imageDir().getPath(), "bo.jpg");
        v.clear();
        v.put("contact_id", bo);
        v.put("content_mimetype", 12);
        v.put("data2", imageDir() + "/bo.jpg");
        // Links the image path to Bo; device B expects this row to be rebuilt with the path in its
        // own image folder.
        resolver.insert(ContactsDataContract.CONTENT_URI, v);
        assertEquals(200, sync().getCode());
        assertTrue(prefs.getLong("last_sync_time", 0) > 0);

        // device B: a new install on the same account
        clearData();
        // The new login stores a new Account_ID, which the checks below use.
        long account = login();
        assertEquals(200, sync().getCode());
        long bo2 = find("Bo");
        assertTrue(bo2 > 0 && find("Cy") > 0);
        // Bo's rows were rebuilt on this install, so the default card must point at the new id
        // bo2, not at A's id.
        assertEquals(String.valueOf(bo2), one(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account),
                "def_mycard", null));
        String friends2 = one(GroupsContract.CONTENT_URI, "_id", "group_name='Friends'");
        assertEquals(friends2, one(RelationshipContract.CONTENT_URI, "group_id", "contact_id=" + bo2));
        String front = one(ContactsDataContract.CONTENT_URI, "data2", "content_mimetype=12 AND contact_id=" + bo2);
        assertEquals(imageDir() + "/bo.jpg", front);
        assertTrue(new File(front).exists());

        // B edits Bo and deletes Cy; a third install sees both
        v.clear();
        v.put("data2", "Bob");
        resolver.update(ContactsDataContract.CONTENT_URI, v, "contact_id=" + bo2 + " AND content_mimetype=1", null);
        CamCardUtil.updateSyncState(app, bo2, 3, true);
        CamCardUtil.updateSyncState(app, find("Cy"), 2, true);
        // a late message names an older group revision first
        network(ConnectivityManager.TYPE_WIFI);
        // Revision 1 is older than the server's group folder, and the sync must still end with
        // 200.
        assertEquals(200, sync(new Intent("com.pelrofen.camcard_SYNC_MESSAGE").putExtra("extra_revision_from_message", 1)
                .putExtra("extra_folder_from_message", "CamCard_Group")).getCode());
        // This manual sync uploads B's edit of Bo and deletion of Cy for the third install.
        assertEquals(200, sync().getCode());
        clearData();
        account = login();
        // a card made the default here, after the server's settings.txt was written
        long dee = card("Dee", "Ng");
        CamCardUtil.setDefaultMyCard(app, dee);
        // The local choice must survive this sync: def_mycard stays Dee's id and is not replaced
        // by the default card stored on the server.
        assertEquals(200, sync().getCode());
        assertTrue(find("Bob") > 0);
        assertEquals(-1, find("Cy"));
        assertEquals(String.valueOf(dee), one(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account),
                "def_mycard", null));
    }

    /** Clicks a preference of the screen's list, as a tap does. */
    private static void tap(PreferenceFragment fragment, String key) {
        // Tapping goes through the list view rather than the Preference object, so the click takes
        // the same path as a user's tap.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                // Items are compared by identity; the view is null and the position doubles as the
                // id.
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void syncScreenShowsProgressThenTheLastSyncTime() throws Exception {
        login();
        // This instance receives the intent the tap starts, through the three-argument sync; the
        // two-argument sync would create a new service instead.
        SyncService service = host.Device.syncService;
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SyncSettingFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no headers, the only fragment is the one named by EXTRA_SHOW_FRAGMENT.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals(ANN, fragment.findPreference("setting_card_account").getTitle());
        Preference now = fragment.findPreference("setting_sync_click");
        assertEquals("", now.getSummary());

        tap(fragment, "setting_sync_click");
        // Robolectric only records the service start, so started() takes the intent from that
        // record and the test delivers it.
        assertEquals(200, sync(started("com.pelrofen.camcard_SYNC_MANUNAL"), service).getCode());
        // the screen's updates wait on the main thread: progress first, the last sync time at the end
        shadowOf(Looper.getMainLooper()).runOneTask();
        // runOneTask runs just the first queued update, which must be a percentage; idle() then
        // drains the rest.
        assertTrue(now.getSummary().toString().matches("Syncing… \\d+%"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(now.getSummary().toString().startsWith("Last sync: "));
        assertEquals(app.getString(R.string.c_ts_sync_complete), ShadowToast.getTextOfLatestToast());

        // With the server down, the next manual sync must report -101 and show the network-error
        // toast.
        cloud.server.stop();
        tap(fragment, "setting_sync_click");
        assertEquals(-101, sync(started("com.pelrofen.camcard_SYNC_MANUNAL"), service).getCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.c_global_toast_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPasswordReachesTheListeners() throws Exception {
        login();
        // Replaces the stored password with an encrypted wrong one. The server refuses a login
        // with a wrong password with 206, which the sync must pass on to its listeners.
        prefs.edit().putString("Password", AesCrypt.encrypt(ANN, "wrong12")).commit();
        assertEquals(206, sync().getCode());
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadow report a connected network of the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The next service the app started with this action, waiting for it up to 30 s. */
    private Intent started(String action) throws InterruptedException {
        // Up to 300 polls. The thread sleeps 100 ms only when no start is queued, so about 30 s in
        // all. Starts with other actions are taken off the queue and dropped.
        for (int i = 0; i < 300; i++) {
            Intent next = shadowOf((Application) app).getNextStartedService();
            if (next != null && action.equals(next.getAction())) {
                return next;
            }
            if (next == null) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void folderUpdateMessageStartsASync() throws Exception {
        // another device adds an image
        File other = Files.createTempDirectory("other").toFile();
        Files.write(new File(other, "x.jpg").toPath(), new byte[] {7});
        // Logs in as a separate client, whose upload makes the server post a folder-update message
        // for ANN's other sessions.
        EurekaClient.login(ANN, "secret1", "Android-other", "other", "app");
        FolderSync.syncFolder(FileSyncAdapter.getInstance(other.getPath(), "CamCard_Image"), null, -1, -1);

        // The app's own token differs from the other client's, so get_msg hands it the message,
        // which it would skip for its sender.
        login();
        network(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        Intent message = started("com.pelrofen.camcard_SYNC_MESSAGE");
        assertEquals("CamCard_Image", message.getStringExtra("extra_folder_from_message"));
        // The sync started by the message must download x.jpg into this account's image folder.
        assertEquals(200, sync(message).getCode());
        assertTrue(new File(imageDir(), "x.jpg").exists());

        // "the card is updated" goes to another user
        EurekaClient.registerEmail("bob@mail.test", "secret1", "", "", "en_US", "");
        // get() returns the created MessageService, whose onStartCommand receives the send
        // request.
        Robolectric.buildService(MessageService.class).create().startCommand(0, 2).get()
                .onStartCommand(new Intent("com.pelrofen.camcard.SEND_MSG").putExtra("email", "bob@mail.test")
                        .putExtra("contact_name", "Bo Li"), 0, 3);
        // Waits for every thread named SendMessage; if none is running, it goes on at once.
        for (Thread sending : Thread.getAllStackTraces().keySet()) {
            if ("SendMessage".equals(sending.getName())) {
                sending.join();
            }
        }
        EurekaClient.login("bob@mail.test", "secret1", "Android-bob", "bob", "app");
        // Asks for the first message on Bob's account, from number 0 with at most 1.
        java.util.Vector<TianshuMessage> got = EurekaClient.getMessages("CamCard", 0, 1, null);
        assertEquals(2, got.get(0).getType());
    }

    @Test
    public void networkChangeRestartsAWaitingSync() throws Exception {
        login();
        // Starts on a mobile network, so the automatic sync below has to wait.
        network(ConnectivityManager.TYPE_MOBILE);
        SyncService service = host.Device.syncService;
        // the main screen is open
        Robolectric.buildActivity(MainActivity.class).setup();
        // an automatic sync waits for Wi-Fi
        service.onStartCommand(new Intent("com.pelrofen.camcard_SYNC_AUTO"), 0, 1);
        network(ConnectivityManager.TYPE_WIFI);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Broadcasts the change with the new network info attached; idle() delivers it on the main
        // looper.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkInfo", cm.getActiveNetworkInfo()));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast must lead to a start with NET_STATE_CHANGE, which the test then delivers
        // to the waiting service.
        Intent change = started("com.pelrofen.camcard_NET_STATE_CHANGE");
        listen(service);
        service.onStartCommand(change, 0, 2);
        // Waits up to 30 s of real time for the restarted sync's result.
        assertEquals(200, results.poll(30, TimeUnit.SECONDS).getCode());
    }
}
