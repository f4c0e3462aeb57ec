/*
 * Drives the card detail screens end to end under Robolectric: cards go in through the Cards
 * fixture and the content resolver, the main screen or a pager activity is built, and assertions
 * read the rendered view tree, the started intents and the provider rows. setUp gives each test a
 * fresh database, a signed-in account with id 1 and AsyncTasks on the thread pool, and tearDown
 * releases the ContactListController singleton when one exists. Loaders and tasks finish off the
 * main thread, so tests poll with until, which alternates short sleeps with idling the main
 * looper. The static helpers texts, find, page and row then locate what a user would actually see.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrofen.camcard.provider.Cards;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.cards.DetailViewEntity;
import com.pelrofen.camcardhd.fragment.CardDetailFragment;
import com.pelrofen.camcardhd.model.CardDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Card detail (pane and pager) with its actions, the QR code, and my cards. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailTest {

    /**
     * Resolver of the Robolectric application, set in setUp and used for every direct insert,
     * update and query the tests make.
     */
    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // The host device and a fresh database come first, so the resolver obtained next works on
        // this test's own store.
        host.Device.install();
        EditTestSupport.freshDatabase();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // tasks run on the pool, as the sandbox's serial executor may still hold an earlier test's
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(
                android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // a signed-in user: cards belong to the account, whose row keeps the default my card
        ContentValues account = new ContentValues();
        // The account row gets id 1 explicitly so that it matches the Account_ID preference
        // written just below.
        account.put("_id", 1);
        resolver.insert(com.pelrofen.camcard.provider.AccountsContract.CONTENT_URI, account);
        // commit rather than apply writes the preference synchronously, so the value is in place
        // before any activity built later reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit().putLong("Account_ID", 1).commit();
    }

    @org.junit.After
    public void tearDown() {
        // The singleton is looked up and released only when present, so activities from one test
        // leave nothing behind in it for the next.
        if (ContactListController.getInstance(null) != null) {
            ContactListController.getInstance(null).release();
        }
    }

    /**
     * Inserts the shared test card and returns its id: each array is a mimetype number followed by
     * column and value pairs. The pager test expects these to render as Phone, E-mail, Address and
     * Website rows with their labels, and the note text behind the note button.
     */
    long ann() {
        return Cards.card("Ann Lee", new Object[] {2, "data1", "555 0101", "data2", 2},
                new Object[] {2, "data1", "555 0102", "data2", 3},
                new Object[] {5, "data1", "ann@example.com", "data2", 2},
                new Object[] {5, "data1", "ann@home.example", "data2", 1},
                new Object[] {3, "data4", "1 Main St", "data6", "Springfield", "data9", "US", "data2", 2},
                new Object[] {7, "data1", "example.com", "data2", 5},
                new Object[] {8, "data1", "Met at the fair"});
    }

    /** Runs the main looper while loaders and tasks work in the background, until c holds. */
    static boolean until(java.util.function.BooleanSupplier c) {
        // At most 1500 rounds of a 20 ms sleep plus a main-looper idle, so at least 30 s of
        // sleeping before giving up; sleeping lets background threads progress, and idling
        // delivers their posted results on the main thread.
        for (int i = 0; i < 1500 && !c.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is evaluated once more, so a timeout gives false and the caller's
        // assertTrue fails, instead of an exception.
        return c.getAsBoolean();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under v, each followed by '|'. */
    static String texts(View v) {
        // Hidden or gone subtrees contribute nothing, so a collapsed section such as the note
        // stays out of the string until it is shown.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView adds its text plus '|'; a row with label Work and value 555 0102 therefore
        // yields "Work|555 0102|", which the contains checks match against.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        // The instanceof test sits in the loop condition, so for a leaf view the loop runs zero
        // times and no separate branch is needed.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /** The visible view under v holding the text, or showing it among its children. */
    static View find(View v, String text) {
        // Invisible views are skipped, so a match only counts if the user could see it.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must be equal; a value that only contains the searched text is not a
        // match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Depth-first in child order; the first visible match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The pager's page showing the text. */
    static View page(View pager, String text) {
        // Only pages the ViewPager has already attached are searched, so a page it has not created
        // yet yields null; tests poll this with until.
        for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
            if (find(((ViewGroup) pager).getChildAt(i), text) != null) {
                return ((ViewGroup) pager).getChildAt(i);
            }
        }
        return null;
    }

    /** The detail row showing the value (its clickable container). */
    static View row(View root, String value) {
        // Clicks go to the parent of the value's TextView; when the value is not visible, find
        // returns null and this line throws NullPointerException, failing the test.
        return (View) find(root, value).getParent();
    }

    static String jpg(String name) throws Exception {
        // Writes a blank 40×24 JPEG at quality 80 into CardUtils.tmpDir and returns its path,
        // giving the image code a real, decodable file.
        java.io.File f = new java.io.File(com.pelrofen.camcardhd.model.CardUtils.tmpDir, name);
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        return f.getPath();
    }

    static Intent chosen(Intent chooser) {
        // Share actions start a chooser; the intent the user would pick from is unwrapped from its
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String decode(ImageView image) throws Exception {
        // Reads the drawable's pixels and decodes them with ZXing's QRCodeReader, which throws
        // when no QR code is found, failing the test.
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        // One ARGB int per pixel, laid out row by row with a stride of w, the layout
        // RGBLuminanceSource expects.
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px)))).getText();
    }

    static boolean defaultSign(View page) {
        // Drawables loaded from the same resource share one ConstantState, so reference equality
        // tells whether the sign shows the default-card image.
        return ((ImageView) page.findViewById(R.id.image_default_sign)).getDrawable().getConstantState()
                == page.getResources().getDrawable(R.drawable.mycard_default_sign).getConstantState();
    }

    int intColumn(long id, String column) {
        Cursor c = resolver.query(ContentUris.withAppendedId(CardsContract.CONTENT_URI, id),
                new String[] {column}, null, null, null);
        // -1 when the query returns no row; the delete test waits for exactly that to see the card
        // disappear from the cards URI.
        int v = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return v;
    }

    int dataRows(long id, int mimetype) {
        // Counts the card's data rows of one mimetype through the per-person URI; the selection is
        // concatenated because mimetype is a plain int.
        Cursor c = resolver.query(ContentUris.withAppendedId(ContactsDataContract.personUri, id),
                null, "content_mimetype=" + mimetype, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static MainActivity mainScreen() {
        // setup() takes the activity through create, start, resume and visible, so its loaders
        // have been started when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity the main screen's "My card" button starts. */
    static Activity myCards() {
        MainActivity main = mainScreen();
        // The started intent is not launched by Robolectric, so the activity it names is built
        // here from that intent; tests thus follow whichever class the app chooses for the screen
        // size.
        main.findViewById(R.id.go_mycard).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                    .asSubclass(Activity.class), open).setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that does not resolve fails the test, keeping the cause.
            throw new AssertionError(e);
        }
    }

    /** One pane: the list opens the pager; fields, labels, row actions, copy, share, paging. */
    @Test
    public void pagerShowsFieldsStartsActionsAndPages() throws Exception {
        // Two cards exist; in the list's order the first one inserted is at position 1, which the
        // pager index check below confirms.
        ann();
        Cards.card("Bob Roe", new Object[] {5, "data1", "bob@example.com", "data2", 2});
        MainActivity main = mainScreen();
        android.widget.AbsListView list = (android.widget.AbsListView) main.findViewById(R.id.profile_entry);
        // Waits for the loader to deliver both cards before clicking.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Clicks through performItemClick with the adapter's view and id, as a tap would; on one
        // pane this starts the pager activity.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CardsViewPagerActivity.class.getName(), open.getComponent().getClassName());
        // Built from the captured intent so the pager receives the same extras the list sent.
        CardsViewPagerActivity activity = Robolectric.buildActivity(CardsViewPagerActivity.class,
                open).setup().get();
        // Waits until the neighbouring page is attached too, since both pages are inspected.
        assertTrue(until(() -> page(activity.cardPager, "Bob Roe") != null));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ViewPager pager = activity.cardPager;
        View page = page(pager, "Ann Lee");
        // Expected order: name, then each section header followed by label and value pairs; the
        // address parts are joined with tabs.
        assertTrue(texts(page), texts(page).contains("Ann Lee|Phone|Mobile|555 0101|Work|555 0102|"
                + "E-mail|Work|ann@example.com|Home|ann@home.example|"
                + "Address|Work|1 Main St\tSpringfield\tUS|Website|Work|example.com|"));

        // The note stays hidden until its button is clicked.
        page.findViewById(R.id.detail_view_note).performClick();
        TextView note = (TextView) page.findViewById(R.id.detail_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Met at the fair", note.getText().toString());

        // An e-mail row starts a chooser around an ACTION_SEND of type message/rfc822 addressed to
        // the row's value.
        row(page, "ann@example.com").performClick();
        Intent mail = chosen(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row(page, "1 Main St\tSpringfield\tUS").performClick();
        // The address goes into a maps query with spaces as %20 and tabs as %09.
        assertEquals("http://maps.google.com/maps?q=1%20Main%20St%09Springfield%09US",
                shadow.getNextStartedActivity().getDataString());
        row(page, "example.com").performClick();
        assertEquals("http://example.com", shadow.getNextStartedActivity().getDataString());
        // a phone row only copies (no dialling on the tablet)
        row(page, "555 0102").performClick();
        // getNextStartedActivity returns null when nothing was started, which is how the absence
        // of a dial intent is checked.
        assertEquals(null, shadow.getNextStartedActivity());
        // A long click copies the row's value to the clipboard.
        row(page, "555 0102").performLongClick();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("555 0102", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The pager opened at index 1, the position tapped in the list.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Idling lets the page change settle before the index is read back.
        idle();
        assertEquals(0, pager.getCurrentItem());
        String bob = texts(page(pager, "Bob Roe"));
        assertTrue(bob, bob.contains("Bob Roe|E-mail|Work|bob@example.com|"));
        // The second card has no phone, so its page must not show the Phone header.
        assertFalse(bob, bob.contains("Phone"));
    }

    /** A phone is dialled by tel:. */
    @Test
    public void phoneDials() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Called directly on a bare activity: kind 2 with a number gives an ACTION_VIEW on tel:
        // with the space left unencoded.
        DetailViewEntity.handleContactAction(activity, 2, "555 0101");
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:555 0101", call.getDataString());
    }

    /** Taps the card in the main screen's list; two panes show it in the detail pane. */
    static CardDetailFragment select(MainActivity main, long id) {
        android.widget.AbsListView list = (android.widget.AbsListView) main.findViewById(R.id.profile_entry);
        // An array so the lambda can write it; it keeps the last index whose item id equals id,
        // and stays -1 until the card is listed.
        int[] at = {-1};
        assertTrue(until(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                at[0] = list.getAdapter().getItemId(i) == id ? i : at[0];
            }
            return at[0] >= 0;
        }));
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], id);
        // On two panes the detail is the fragment in R.id.list_detail; the caller keeps its view
        // and reuses it for later selections.
        return (CardDetailFragment) main.getFragmentManager().findFragmentById(R.id.list_detail);
    }

    /** Two panes: the list's selection shows in the pane; share, back side, portrait, delete. */
    @Config(qualifiers = "xlarge-land")
    @Test
    public void paneFollowsTheListAndRunsTheCardActions() throws Exception {
        long ann = ann();
        ContentValues front = new ContentValues();
        // Gives the first card an image file row of mimetype 12; its share below is expected to
        // carry an EXTRA_STREAM.
        front.put("content_mimetype", 12);
        front.put("data1", jpg("front.jpg"));
        resolver.insert(ContentUris.withAppendedId(ContactsDataContract.personUri, ann), front);
        long bob = Cards.card("Bob Roe");
        MainActivity activity = mainScreen();
        // Selecting the second card and then the first checks that the pane follows the list's
        // selection.
        View root = select(activity, bob).getView();
        assertTrue(until(() -> find(root, "Bob Roe") != null));
        CardDetailFragment pane = select(activity, ann);
        assertTrue(until(() -> find(root, "ann@home.example") != null));
        ShadowActivity shadow = Shadows.shadowOf(activity);

        root.findViewById(R.id.share).performClick();
        PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not show the popup, so its listener is called directly with the
        // share-info item.
        Shadows.shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(
                share.getMenu().findItem(R.id.popup_share_card_info));
        Intent text = chosen(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, text.getAction());
        String body = text.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must include the name, a phone, an e-mail and the address.
        assertTrue(body, body.contains("Ann Lee") && body.contains("555 0102")
                && body.contains("ann@home.example") && body.contains("1 Main St"));
        assertNotNull(text.getParcelableExtra(Intent.EXTRA_STREAM));

        // Switches to the back side before tapping the image, so the add menu acts on the back
        // card.
        root.findViewById(R.id.detail_view_backcard).performClick();
        root.findViewById(R.id.image_switcher).performClick();
        PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(
                add.getMenu().findItem(R.id.add_from_gallary));
        // Choosing the gallery starts an ACTION_PICK for images for a result.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // the picked image comes back cropped from DealImage and becomes the back side
        pane.onActivityResult(102, Activity.RESULT_OK, new Intent()
                .putExtra("trimed_image_path", jpg("trim.jpg")).putExtra("image_path", jpg("orig.jpg")));
        // Exactly one row of mimetype 13 exists after handling the result.
        assertEquals(1, dataRows(ann, 13));

        root.findViewById(R.id.detail_portrait).performClick();
        PopupMenu photo = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(photo).getOnMenuItemClickListener().onMenuItemClick(
                photo.getMenu().findItem(R.id.add_from_gallary));
        // The portrait pick asks the picker to crop.
        assertEquals("true", shadow.getNextStartedActivityForResult().intent.getStringExtra("crop"));
        // Request code 103 with a 120×120 bitmap under "data"; afterwards the card holds one row
        // of mimetype 15.
        pane.onActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("data",
                Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        assertEquals(1, dataRows(ann, 15));

        // Delete asks for confirmation; the positive button is pressed on the latest dialog.
        root.findViewById(R.id.card_normal_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Deletion runs in the background; the wait ends when the card no longer comes back from
        // the cards URI.
        assertTrue(until(() -> intColumn(ann, "sync_state") == -1));
    }

    /** Card states: a failed card offers recapture; an unsure card is confirmed into a normal one. */
    @Config(qualifiers = "xlarge-land")
    @Test
    public void paneRecapturesAFailedCardAndConfirmsAnUnsureOne() throws Exception {
        long failed = Cards.card("Failed Card");
        long unsure = ann();
        ContentValues state = new ContentValues();
        // recognize_state 2 goes to the failed card, 3 to the unsure one; the same ContentValues
        // is reused with the value replaced.
        state.put("recognize_state", 2);
        resolver.update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, failed), state, null, null);
        state.put("recognize_state", 3);
        resolver.update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, unsure), state, null, null);
        MainActivity activity = mainScreen();
        View root = select(activity, failed).getView();
        // The recapture button only appears once the pane has loaded the failed card.
        assertTrue(until(() -> root.findViewById(R.id.card_recapture) != null));
        root.findViewById(R.id.card_recapture).performClick();
        Intent capture = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelrofen.camera.CAPTURE_WITH_PREVIEWCALLBACK", capture.getAction());
        // The capture intent carries the failed card's id as contact_id.
        assertEquals(failed, capture.getLongExtra("contact_id", -1));

        // a confirmed card is also saved in the phone's contacts
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("setting_always_show_choose_account", false).commit();
        // Reuses the same pane; the wait below checks its content switched to the unsure card.
        select(activity, unsure);
        // the pane has loaded the unsure card when its name and the confirm button show
        assertTrue(until(() -> texts(root).contains("Ann Lee") && root.findViewById(R.id.sure_card) != null
                && root.findViewById(R.id.sure_card).isShown()));
        root.findViewById(R.id.sure_card).performClick();
        // Confirming moves the card's recognize_state to 4, written in the background.
        assertTrue(until(() -> intColumn(unsure, "recognize_state") == 4));
    }

    /** The QR tab of my card and the QR share show a code that decodes back to the card. */
    @Test
    public void qrCodeDecodesBackToTheCard() throws Exception {
        // A bare activity serves as the Context for MyCardHelper; initMyGroupId must run before
        // getMyGroupId is read.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyCardHelper cards = new MyCardHelper();
        cards.initMyGroupId(host);
        long ann = ann();
        ContentValues member = new ContentValues();
        // A relationship row with the my-card group id makes the card one of the user's own cards.
        member.put("group_id", cards.getMyGroupId());
        member.put("contact_id", ann);
        resolver.insert(RelationshipContract.CONTENT_URI, member);

        Activity activity = myCards();
        // Without size qualifiers the My card button leads to the non-transparent card pager.
        assertTrue(activity instanceof NonTransparentCardsViewPagerActivity);
        assertTrue(until(() -> page(activity.findViewById(R.id.card_pages), "Ann Lee") != null));
        View page = page(activity.findViewById(R.id.card_pages), "Ann Lee");
        page.findViewById(R.id.mycard_view_qr).performClick();
        // The QR tab draws its bitmap in image_switcher; the decoded text must be a vCard holding
        // the name, a phone and an e-mail.
        String qr = decode((ImageView) page.findViewById(R.id.image_switcher));
        assertTrue(qr, qr.startsWith("BEGIN:VCARD") && qr.contains("Ann Lee")
                && qr.contains("555 0101") && qr.contains("ann@example.com"));

        DetailViewEntity.showQrShareDialog(activity, true, ann);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The share dialog's code must decode to the same text as the tab's.
        assertEquals(qr, decode((ImageView) Shadows.shadowOf(dialog).getView()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = chosen(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals("image/*", send.getType());
        assertTrue(new java.io.File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))
                .getPath()).exists());
    }

    /** My cards (two panes): the four ways to add one; two added by hand, the second made the default. */
    @Config(qualifiers = "xlarge-land")
    @Test
    public void myCardsAreCreatedMadeDefaultAndPaged() throws Exception {
        // On xlarge-land the My card button opens HDMyCardActivity.
        HDMyCardActivity activity = (HDMyCardActivity) myCards();
        assertTrue(until(() -> activity.findViewById(R.id.mycard_tip_create) != null));
        // With no cards of the user's own, the create tip is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mycard_tip_create).getVisibility());
        // the card pager opened on no card shows the same tip, its loading dialog gone
        Activity empty = Robolectric.buildActivity(NonTransparentCardsViewPagerActivity.class,
                new Intent().putExtra("bundle.is.mycard", true)).setup().get();
        // Once the empty result arrives, the tip shows and the loading dialog, the latest one
        // shown, is no longer showing.
        assertTrue(until(() -> empty.findViewById(R.id.mycard_tip_create) != null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The my-card group id that each add path must pass on.
        long group = activity.cardSelector.getMyGroupId();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_card_camera));
        Intent camera = shadow.getNextStartedActivity();
        // The camera path marks the capture as adding a my card and names the group.
        assertTrue(camera.getBooleanExtra("add_my_card", false));
        assertEquals(group, camera.getLongExtra("group_id", -1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_card_gallery));
        // The gallery path starts for a result with request code 112.
        assertEquals(112, shadow.getNextStartedActivityForResult().requestCode);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_card_signature));
        // executePendingTransactions commits the added fragment now, so it can be found by its
        // tag.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("mail fragment"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_card_mannual));
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        // The manual path opens the editor with request code 4 and the group id.
        assertEquals(4, edit.requestCode);
        assertEquals(group, edit.intent.getLongExtra("group_id", -1));

        // the editor saves the cards into the my-card group
        long first = Cards.card("Ann Lee", new Object[] {2, "data1", "555 0101", "data2", 2});
        long second = Cards.card("Ann At Home", new Object[] {5, "data1", "ann@home.example", "data2", 1});
        // Each card becomes a my card through one relationship row with the group id.
        for (long id : new long[] {first, second}) {
            ContentValues member = new ContentValues();
            member.put("group_id", group);
            member.put("contact_id", id);
            resolver.insert(RelationshipContract.CONTENT_URI, member);
        }
        // The create tip goes once the group has cards; the wait covers the reload.
        assertTrue(until(() -> activity.findViewById(R.id.mycard_tip_create).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips_mycard).getVisibility());
        // With no default chosen, the first card inserted is reported as the default.
        assertEquals(first, CardDataHelper.getDefaultMyCardId(activity));
        assertTrue(texts(activity.findViewById(R.id.mycard_content)).contains("Ann Lee|"));
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.mycard_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getCount());
        // the list leaves the detail its room
        assertTrue(activity.findViewById(R.id.mycard_content).getGlobalVisibleRect(new android.graphics.Rect()));

        // onClick reads the card id from the clicked view's tag, so a plain View tagged with the
        // second id makes that card the default.
        View sign = new View(activity);
        sign.setTag(second);
        activity.onClick(sign);
        assertEquals(second, CardDataHelper.getDefaultMyCardId(activity));

        CardsViewPagerActivity pager = Robolectric.buildActivity(
                NonTransparentCardsViewPagerActivity.class,
                new Intent().putExtra("bundle.is.mycard", true)).setup().get();
        assertTrue(until(() -> page(pager.cardPager, "Ann At Home") != null));
        assertEquals(2, pager.cardPager.getAdapter().getCount());
        // The my-card pager opens on the index menuHandler reports for the default card.
        assertEquals(pager.menuHandler.getMyCardIndex(), pager.cardPager.getCurrentItem());
        // Only the default card's page shows the default sign.
        assertTrue(defaultSign(page(pager.cardPager, "Ann At Home")));
        assertFalse(defaultSign(page(pager.cardPager, "Ann Lee")));
    }
}
