/*
 * Exercises the main screen's commands on selected cards (delete, export to vCard, spreadsheet or
 * phone contacts, mail, introduce) and its imports (phone contacts, gallery photos, unrecognised
 * cards, an older tablet database). setUp resets the database, makes AsyncTasks run inline,
 * installs the host device with its contacts provider and prepares storage; start builds
 * MainActivity, so tests that seed data before calling it cover start-up behaviour. Commands
 * follow one pattern: mark cards in browseState, dispatch the item through handleContextMenuItem,
 * idle the main looper, answer the latest dialog, then check provider rows, files, toasts and
 * started intents.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.provider.Cards;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.Constants;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The main screen's commands on selected cards, and its imports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CamCardHDApplication.class)
public class CommandsTest {

    Application app;
    ContentResolver resolver;
    /**
     * Set only by start; tests that seed data first call start afterwards.
     */
    MainActivity main;
    /**
     * The host's contacts provider; tests read its db directly and tearDown closes it.
     */
    host.ContactsProvider contacts;

    @Before
    public void setUp() throws Exception {
        EditTestSupport.freshDatabase();
        // Runnable::run executes each AsyncTask on the calling thread, so a single idle of the
        // main looper shows its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.Device.install();
        CaptureTestSupport.storage();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        contacts = host.Device.contacts;
    }

    @After
    public void tearDown() {
        // Closes the contacts provider's database opened by the host device.
        contacts.db.close();
    }

    void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static long card(String name, String email) {
        // A null email gives a card with no data rows; otherwise one mimetype 5 row holding the
        // address.
        return email == null ? Cards.card(name) : Cards.card(name, new Object[] {5, "data1", email});
    }


    /**
     * Inserts the group, then one relationship row per card, and returns the group id.
     */
    long group(String name, long... cards) {
        ContentValues values = new ContentValues();
        values.put("group_name", name);
        long id = ContentUris.parseId(resolver.insert(GroupsContract.CONTENT_URI, values));
        for (long card : cards) {
            values = new ContentValues();
            values.put("group_id", id);
            values.put("contact_id", card);
            resolver.insert(RelationshipContract.CONTENT_URI, values);
        }
        return id;
    }

    int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Selects the cards and runs an item of the selection action mode. */
    void command(int itemId, long... ids) {
        // Each id is marked through browseState with 0 as the second argument before the item runs
        // on the selection.
        for (long id : ids) {
            main.browseState.toggleCardSelection(id, 0);
        }
        main.handleContextMenuItem(new RoboMenuItem(itemId));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The most recent dialog Robolectric saw, cast for its buttons.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    AlertDialog fragmentDialog(String tag) {
        // Dialog fragments are found by tag, and their AlertDialog is taken from getDialog.
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    File exported(String suffix) {
        // Returns the first file in appDir with the suffix, or null when none matches.
        for (File f : new File(CardUtils.appDir).listFiles()) {
            if (f.getName().endsWith(suffix)) {
                return f;
            }
        }
        return null;
    }

    Intent chosen() {
        // The command's chooser; its EXTRA_INTENT is the intent under test.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void deleteMarksTheCardsDeletedAndRemovesTheirImages() throws Exception {
        start();
        // A real image file referenced by the card's mimetype 12 row, so the delete can be seen
        // removing it.
        File image = new File(CardUtils.tmpDir, "ann.jpg");
        image.createNewFile();
        long ann = Cards.card("Ann Lee", new Object[] {12, "data2", image.getPath()});
        long bob = card("Bob Stone", null);
        command(R.id.tool_delete, ann);
        ok(dialog());
        // the open list follows, once its loader's 500 ms have passed
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Only the other card remains in the list.
        assertEquals(1, ((android.widget.AbsListView) main.findViewById(R.id.profile_entry)).getCount());
        assertFalse(image.exists());
        assertEquals(0, count(CardsContract.CONTENT_URI, "_id=" + ann));
        assertEquals(1, count(CardsContract.CONTENT_URI, "_id=" + bob));
    }

    @Test
    public void inAGroupDeleteOffersRemovingFromTheGroup() {
        start();
        long ann = card("Ann Lee", null);
        long bob = card("Bob Stone", null);
        long friends = group("Friends", ann, bob);
        // Browsing a group makes delete offer a choice list instead of a plain confirmation.
        main.browseState.setGroupId(friends);
        command(R.id.tool_delete, ann);
        // Item 0 removes the card from the group only: one relationship row left, both cards kept.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(1, count(RelationshipContract.CONTENT_URI, "group_id=" + friends));
        assertEquals(2, count(CardsContract.CONTENT_URI, null));

        main.browseState.resetSelection();
        command(R.id.tool_delete, bob);
        // Item 1 deletes the card itself after a further confirmation.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        ok(dialog());
        assertEquals(1, count(CardsContract.CONTENT_URI, null));
        assertEquals(0, count(CardsContract.CONTENT_URI, "_id=" + bob));
    }

    @Test
    public void anEmptySelectionGivesTheMessage() {
        start();
        // No card is selected, so the command only shows the no-selection toast.
        main.handleContextMenuItem(new RoboMenuItem(R.id.tool_export));
        assertEquals(main.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportToVcfWritesAFileThatParses() throws Exception {
        start();
        long ann = card("Ann Lee", "ann@example.com");
        long bob = card("Bob Stone", null);
        command(R.id.tool_export, ann, bob);
        // Item 0 of the export list writes a .vcf; it parses back into two entries, the first
        // being the first selected card.
        shadowOf(dialog()).clickOnItem(0);
        ok(dialog());
        List cards = VCard.parse(new FileInputStream(exported(".vcf")));
        assertEquals(2, cards.size());
        assertEquals("Ann Lee", ((VCardEntry) cards.get(0)).getDisplayName());
        assertEquals(main.getString(R.string.export_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportToXlsWritesAHeaderAndOneRowPerCard() throws Exception {
        start();
        long ann = card("Ann Lee", "ann@example.com");
        long bob = card("Bob Stone", null);
        command(R.id.tool_export, ann, bob);
        // Item 1 writes a spreadsheet: a header row plus one row per card gives 3 rows.
        shadowOf(dialog()).clickOnItem(1);
        ok(dialog());
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(exported(".xls")).getSheet("CamCard");
        assertEquals(3, sheet.getRows());
        assertEquals(main.getString(R.string.name), sheet.getCell(0, 0).getContents());
        assertEquals("Ann Lee", sheet.getCell(0, 1).getContents());
        // The e-mail lands in column 8; trim allows padding around the value.
        assertEquals("ann@example.com", sheet.getCell(8, 1).getContents().trim());
        assertEquals("Bob Stone", sheet.getCell(0, 2).getContents());
    }

    void saveToPhoneContacts(long card) {
        ContentValues group = new ContentValues();
        // A device-only group in the host contacts, available to the save before the export item 2
        // and the account chooser are confirmed.
        group.put("title", "Friends");
        group.put("account_type", "DeviceOnly");
        contacts.insert(ContactsContract.Groups.CONTENT_URI, group);
        command(R.id.tool_export, card);
        shadowOf(dialog()).clickOnItem(2);
        idle();
        ok(fragmentDialog("ChooseAccountsDialogFragment"));
    }

    @Test
    public void saveToPhoneContactsWritesRawContactsAndTheLinkRow() {
        start();
        long ann = card("Ann Lee", "ann@example.com");
        saveToPhoneContacts(ann);
        assertEquals(main.getString(R.string.export_succeed), ShadowToast.getTextOfLatestToast());
        Cursor raw = contacts.db.rawQuery("SELECT _id FROM raw_contacts", null);
        assertEquals(1, raw.getCount());
        raw.moveToFirst();
        long rawId = raw.getLong(0);
        raw.close();
        Cursor rows = contacts.db.rawQuery("SELECT data1 FROM data WHERE raw_contact_id=" + rawId
                + " AND mimetype IN ('" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "','"
                + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "')", null);
        // The single raw contact gets an e-mail row and a group membership row.
        assertEquals(2, rows.getCount());
        rows.close();
        // A mimetype 17 row links the card to the raw contact, with the raw id stored in data1.
        assertEquals(1, count(ContactsDataContract.CONTENT_URI,
                "content_mimetype=17 AND data1='" + rawId + "' AND contact_id=" + ann));
    }

    @Test
    public void savedToTwoAccountsEachLinkRowListsItsOwnGroups() {
        start();
        long ann = card("Ann Lee", null);
        org.robolectric.shadows.ShadowAccountManager accounts =
                shadowOf(android.accounts.AccountManager.get(main));
        // A second account with a sync adapter for the contacts authority becomes a save target
        // alongside the device.
        accounts.addAuthenticator("com.corp");
        accounts.addAccount(new android.accounts.Account("ann@corp.test", "com.corp"));
        org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[] {
                new android.content.SyncAdapterType(ContactsContract.AUTHORITY, "com.corp", true, true)});
        ContentValues team = new ContentValues();
        team.put("title", "Team");
        team.put("account_name", "ann@corp.test");
        team.put("account_type", "com.corp");
        long teamId = ContentUris.parseId(contacts.insert(ContactsContract.Groups.CONTENT_URI, team));
        // The preference keyed by account name and type, joined with an underscore, holds that
        // account's group id.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("ann@corp.test_com.corp", String.valueOf(teamId)).commit();
        saveToPhoneContacts(ann);
        // One link row per account; the corporate one stores the account name in data2 and its
        // group id in data3.
        assertEquals(2, count(ContactsDataContract.CONTENT_URI, "content_mimetype=17"));
        assertEquals(1, count(ContactsDataContract.CONTENT_URI,
                "content_mimetype=17 AND data2='ann@corp.test' AND data3='" + teamId + "'"));
    }

    @Test
    public void aFailedSaveToPhoneContactsIsReported() {
        start();
        // The host provider is set to fail, so the save reports export_fail.
        contacts.failing = true;
        saveToPhoneContacts(card("Ann Lee", null));
        assertEquals(main.getString(R.string.export_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailAddressesTheTickedAddressesOnly() {
        start();
        long ann = card("Ann Lee", "ann@example.com");
        long bob = card("Bob Stone", null);
        command(R.id.tool_mail, ann, bob);
        ok(fragmentDialog("Email_Confirm"));
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the card with an address is mailed; the mailto list ends with a semicolon.
        assertEquals("mailto:ann@example.com;", mail.getData().toString());
        // Exactly one e-mail row is marked is_primary after the mail.
        assertEquals(1, count(ContactsDataContract.CONTENT_URI, "content_mimetype=5 AND is_primary=1"));
    }

    @Test
    public void introduceSendsAnEncryptedArchiveOfTheCards() throws Exception {
        start();
        long ann = card("Ann Lee", "ann@example.com");
        long bob = card("Bob Stone", null);
        command(R.id.tools_intro, ann, bob);
        AlertDialog dialog = fragmentDialog("IntroCardsFragment");
        ListView list = (ListView) dialog.findViewById(R.id.introListView);
        // The second card has no address, so its row shows the no-email hint.
        View bobRow = list.getAdapter().getView(1, null, list);
        assertEquals(main.getString(R.string.c_textview_hint_no_email),
                ((TextView) bobRow.findViewById(R.id.intro_email)).getText().toString());
        ok(dialog);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File tar = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(tar.getName().startsWith("Shared_Cards_"));
        // The archive is decrypted with AES/CBC/NoPadding using the key and IV from Constants.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Constants.keyBytes, "AES"),
                new IvParameterSpec(Constants.blankBlock));
        CipherInputStream in = new CipherInputStream(new FileInputStream(tar), cipher);
        // The first 8 decrypted bytes precede the zip and are skipped.
        in.readNBytes(8);
        ZipInputStream zip = new ZipInputStream(in);
        // The first entry is a .vcf whose card is the first one selected.
        assertTrue(zip.getNextEntry().getName().endsWith(".vcf"));
        VCardEntry entry = VCard.parseOneCard(zip.readAllBytes());
        assertEquals("Ann Lee", entry.getDisplayName());
    }

    @Test
    public void importPhoneContactsMakesCards() {
        // A phone contact with name, e-mail and event rows exists before start, so the import
        // dialog lists it.
        ContentValues person = new ContentValues();
        person.put("display_name", "Carl Gray");
        long id = ContentUris.parseId(contacts.insert(ContactsContract.Contacts.CONTENT_URI, person));
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        row.put("data1", "Carl Gray");
        contacts.insert(ContactsContract.Data.CONTENT_URI, row);
        row.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        row.put("data1", "carl@example.com");
        row.put("data2", 1);
        contacts.insert(ContactsContract.Data.CONTENT_URI, row);
        row.put("mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        row.put("data1", "--02-03");
        row.put("data2", 3);
        contacts.insert(ContactsContract.Data.CONTENT_URI, row);
        start();
        shadowOf(main).clickMenuItem(R.id.main_import_contacts);
        idle();
        AlertDialog dialog = fragmentDialog("ImportLocalContactsFragment");
        // Check-all selects every listed contact before confirming.
        dialog.findViewById(R.id.import_check_all).performClick();
        ok(dialog);
        // One card with card_source 6 is made; it holds the e-mail, and two rows of mimetype 12 or
        // 14.
        assertEquals(1, count(CardsContract.CONTENT_URI, "card_source=6"));
        assertEquals(1, count(ContactsDataContract.CONTENT_URI, "content_mimetype=5 AND data1='carl@example.com'"));
        assertEquals(2, count(ContactsDataContract.CONTENT_URI, "content_mimetype IN (12,14)"));
    }

    Intent pickedPhotos() throws Exception {
        // Writes a card image into appDir and returns it as the picker's ClipData result.
        File photo = new File(CardUtils.appDir, "card.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(CaptureTestSupport.card("Dan Ray"));
        out.close();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("photos", Uri.fromFile(photo)));
        shadowOf(main).clickMenuItem(R.id.main_import_photos);
        // The picker's result is fed back for the intent the menu item started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, picked);
        idle();
        return recognition();
    }

    /** The next start of BCRService, skipping the sync service's. */
    Intent recognition() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().endsWith("BCRService"));
        return started;
    }

    @Test
    public void importGalleryPhotosQueuesThemForRecognition() throws Exception {
        start();
        Intent recognise = pickedPhotos();
        long card = recognise.getLongExtra("BCRService.cardId", -1);
        // The new card waits with recognize_state 1.
        assertEquals(1, count(CardsContract.CONTENT_URI, "_id=" + card + " AND recognize_state=1"));
        // The file handed to recognition lives directly in tmpDir.
        assertEquals(recognise.getStringExtra("BCRService.fileName"), CardUtils.tmpDir
                + new File(recognise.getStringExtra("BCRService.fileName")).getName());
    }

    @Test
    public void lowStorageStopsThePhotoImport() throws Exception {
        start();
        // 1000 blocks of which 1 is free and available makes storage nearly full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        // No recognition starts: a toast reports the full card and no card is created.
        assertEquals(null, pickedPhotos());
        assertEquals(main.getString(R.string.sdcard_full), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(CardsContract.CONTENT_URI, null));
    }

    @Test
    public void theStartRequeuesUnrecognisedCards() {
        // A card with an image path and recognize_state 1 exists before start.
        long card = Cards.card("", new Object[] {12, "data1", "/sdcard/a.jpg"});
        ContentValues state = new ContentValues();
        state.put("recognize_state", 1);
        resolver.update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, card), state, null, null);
        start();
        Intent recognise = recognition();
        // Start requeues it, passing the card id and its image path.
        assertEquals(card, recognise.getLongExtra("BCRService.cardId", -1));
        assertEquals("/sdcard/a.jpg", recognise.getStringExtra("BCRService.fileName"));
    }

    @Test
    public void theOldTabletDatabaseIsImported() throws Exception {
        // Builds the older tablet database with its tables and one card, group, data rows and
        // relationship.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("camcardpad.db"), null);
        old.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, group_name)");
        old.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, title_name_pinyin, company_name_pinyin,"
                + " head_img, thumb_img, trim_img, backside_img, created_date, batch_mode_recognize_state,"
                + " is_deleted, template, card_rotation, back_rotation)");
        old.execSQL("CREATE TABLE contacts_data (_id INTEGER PRIMARY KEY, contact_id, content_mimetype,"
                + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10)");
        old.execSQL("CREATE TABLE relationship (contact_id, group_id)");
        old.execSQL("INSERT INTO groups VALUES (1, 'Clients')");
        old.execSQL("INSERT INTO contacts (_id, title_name_pinyin, is_deleted, template, created_date)"
                + " VALUES (5, 'Eve', 0, '1', 1000)");
        old.execSQL("INSERT INTO contacts_data (contact_id, content_mimetype, data1) VALUES (5, 1, 'Eve Moss')");
        old.execSQL("INSERT INTO contacts_data (contact_id, content_mimetype, data1, data2) VALUES (5, 10, 'eve-moss', 2)");
        old.execSQL("INSERT INTO relationship VALUES (5, 1)");
        old.close();
        start();
        // Start offers the import; confirming copies the data.
        ok(dialog());
        // The name row is copied with data7 left null.
        assertEquals(1, count(ContactsDataContract.CONTENT_URI, "content_mimetype=1 AND data1='Eve Moss' AND data7 IS NULL"));
        // a plain social account keeps its hyphen
        assertEquals(1, count(ContactsDataContract.CONTENT_URI, "content_mimetype=10 AND data1='eve-moss'"));
        assertEquals(1, count(GroupsContract.CONTENT_URI, "group_name='Clients'"));
        assertEquals(1, count(RelationshipContract.CONTENT_URI, null));
        assertEquals(1, count(CardsContract.CONTENT_URI, "created_date=1000"));
        // The old database file is deleted after import.
        assertFalse(app.getDatabasePath("camcardpad.db").exists());
    }
}
