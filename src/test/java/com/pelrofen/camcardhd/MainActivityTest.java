/*
 * Exercises the main card browser end to end. Each test seeds cards and groups straight through
 * the content provider, signs in by storing an Account_ID, and passes through the launcher gate,
 * so MainActivity starts with the intent the gate built. Lists are filled asynchronously, so the
 * tests poll with waitFor, which drains the main looper repeatedly until a condition holds or
 * about ten seconds pass. The helpers read back both the on-screen adapters and the provider rows,
 * so assertions cover what is shown and what was written.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.provider.Cards;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.fragment.CardPageFragment;
import com.pelrofen.camcardhd.fragment.GroupManagerDialogFragment;
import com.pelrofen.camcardhd.fragment.PickCardFragment;
import com.pelrofen.camcardhd.view.CardAnimationView;
import com.pelrofen.camcardhd.view.LettersView;
import com.pelrofen.sync.SyncStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The main screen over the cards of the provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainActivityTest {
    /**
     * Resolver of the test application, used both to seed rows and to verify what the screen
     * wrote.
     */
    private ContentResolver resolver;
    /**
     * Set only by start, so start must run before any helper that reads views.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The database is reset before the account and device are set up, so each test begins from
        // the state freshDatabase leaves.
        EditTestSupport.freshDatabase();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // signed in: the launcher gate opens the main screen
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit().putLong("Account_ID", 1).commit();
        host.Device.install();
    }

    /**
     * Inserts a card through Cards.card with the given data rows, then overwrites created_date,
     * the value the date sort uses. The row id is returned for clicks and link checks.
     */
    private long card(String name, long created, Object[]... rows) {
        long id = Cards.card(name, rows);
        ContentValues v = new ContentValues();
        v.put("created_date", created);
        resolver.update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, id), v, null, null);
        return id;
    }

    /**
     * Inserts a group row and returns the id parsed from the new URI. group_index sets its place
     * in the column, so indexes 1 and 2 put Friends before Family.
     */
    private long group(String name, int index) {
        ContentValues v = new ContentValues();
        v.put("group_name", name);
        v.put("group_index", index);
        return ContentUris.parseId(resolver.insert(GroupsContract.CONTENT_URI, v));
    }

    /**
     * Each round drains the main looper so results posted there are applied, then checks the
     * condition, sleeping 20 ms between rounds so background threads can progress. An exception
     * from the condition ends the wait with that exception; passing the deadline throws "timed
     * out".
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Requires the gate to route to MainActivity, which holds because setUp stored an account. The
     * main activity is built from that same intent. It returns only once the card list has a row,
     * so callers must seed at least one card first.
     */
    private void start() throws Exception {
        android.app.Activity gate = Robolectric.buildActivity(MainAgencyActivity.class).setup().get();
        idle();
        android.content.Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> cards().getAdapter() != null && cards().getAdapter().getCount() > 0);
    }

    private AbsListView cards() {
        return (AbsListView) activity.findViewById(R.id.profile_entry);
    }

    private ListView groups() {
        return (ListView) activity.findViewById(R.id.category);
    }

    /**
     * Reads sort_name_pinyin from the adapter item, a cursor positioned at that row; both getItem
     * calls use the same position, so the column index matches the row read.
     */
    private String name(int position) {
        return ((Cursor) cards().getAdapter().getItem(position)).getString(
                ((Cursor) cards().getAdapter().getItem(position)).getColumnIndex("sort_name_pinyin"));
    }

    /**
     * Counts group rows matching a raw SQL where clause and closes the cursor before returning.
     */
    private int count(String where) {
        Cursor c = resolver.query(GroupsContract.CONTENT_URI, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Latest dialog of any kind, cast to AlertDialog; the cast fails if the last dialog shown was
     * another type.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsGroupsSortsSearchesAndJumpsByLetter() throws Exception {
        // 26 cards Aname to Zname, each with created_date 1000 plus the letter's char value, so
        // Zname is the newest.
        for (char c = 'A'; c <= 'Z'; c++) {
            card(c + "name", 1000 + c);
        }
        group("Friends", 1);
        start();
        // first run: the main tip, gone once touched
        View tip = activity.findViewById(R.id.tips_main);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // An ACTION_UP touch is enough to hide the tip.
        tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(26, cards().getAdapter().getCount());
        // All, Ungrouped, Friends, "+"
        assertEquals(4, groups().getAdapter().getCount());
        // Position 2 is the first user group after All and Ungrouped.
        assertEquals("Friends", ((TextView) groups().getAdapter().getView(2, null, groups())
                .findViewById(R.id.category_name)).getText().toString());
        // by date, newest first
        assertEquals("Zname", name(0));

        Spinner sort = (Spinner) activity.findViewById(R.id.sort_spinner);
        // Calls the listener directly with position 1, the name order, so Aname comes first once
        // the list reloads.
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        waitFor(() -> "Aname".equals(name(0)));
        // the same order again changes nothing
        assertFalse(activity.applyBrowseSelection(1));
        // The sort choice is kept in preferences under setting_sort_order_map; the exact stored
        // string is checked.
        assertEquals("0,0,1,1,2,1,1,1", android.preference.PreferenceManager
                .getDefaultSharedPreferences(activity).getString("setting_sort_order_map", ""));

        LettersView letters = (LettersView) activity.findViewById(R.id.sort_letters);
        waitFor(() -> letters.getVisibility() == View.VISIBLE);
        // Laid out at 40 by 540 and drawn once so the strip has a height to divide among its
        // letters before any touch is mapped.
        letters.layout(0, 0, 40, 27 * 20);
        letters.draw(new Canvas(Bitmap.createBitmap(40, 27 * 20, Bitmap.Config.ARGB_8888)));
        // 26 letters in 540 px: cell 20, 'T' is the 20th
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 19 * 20 + 10, 0));
        idle();
        // Accepts either the selected position or the first visible one, since the jump may scroll
        // without selecting.
        assertEquals(19, cards().getSelectedItemPosition() >= 0
                ? cards().getSelectedItemPosition() : cards().getFirstVisiblePosition());

        // Search filters the list: "Kna" matches only Kname, and an empty query restores all 26
        // cards.
        activity.setSearchMode(true, "Kna");
        waitFor(() -> cards().getAdapter().getCount() == 1);
        assertEquals("Kname", name(0));
        activity.setSearchMode(true, "");
        waitFor(() -> cards().getAdapter().getCount() == 26);
        // closing the search view shows the whole list again
        activity.setSearchMode(true, "Kna");
        waitFor(() -> cards().getAdapter().getCount() == 1);
        // onClose is called on a new listener bound to the activity, not through a search view.
        new SearchCloseListener(activity).onClose();
        waitFor(() -> cards().getAdapter().getCount() == 26);
    }

    @Test
    public void gridAndCardWallShowTheSameCards() throws Exception {
        // Card1 to Card4 get created dates 1 to 4; Card5 is the newest and carries a data row of
        // kind 5 holding an e-mail address.
        for (int i = 1; i <= 4; i++) {
            card("Card" + i, i);
        }
        card("Card5", 5, new Object[] {5, "data1", "card5@mail.test"});
        start();
        shadowOf(activity).clickMenuItem(R.id.main_view_grid);
        // Grid mode puts a GridView under the same id, so cards() is looked up again on each poll.
        waitFor(() -> cards() instanceof android.widget.GridView && cards().getAdapter().getCount() == 5);

        shadowOf(activity).clickMenuItem(R.id.main_view_wall);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.card_full_page);
        // four cards a page
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        CardPageFragment wall = (CardPageFragment) activity.getFragmentManager()
                .findFragmentById(R.id.main_content);
        assertNotNull(wall);
        // The wall mode sets the browse state's view type to 3.
        assertEquals(3, activity.browseState.getViewType());
        // the first slot, the newest card, offers its own e-mail
        assertTrue(pager.getChildAt(0).findViewById(R.id.card_email).isEnabled());
        // its card image lies within its column beside the detail pane
        View image = pager.getChildAt(0).findViewById(R.id.gallery_wall_card);
        assertTrue(image.getWidth() > 0 && image.getLeft() >= 0
                && image.getRight() <= ((View) image.getParent()).getWidth());
        // the loading dialog is gone once the wall has its cards
        assertFalse(activity.switchingFragments);

        shadowOf(activity).clickMenuItem(R.id.main_setting);
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        // Other menu actions may have queued intents first, so the queue is read until a
        // SettingsActivity intent is found or it runs out.
        while (started != null && !SettingsActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the menu opens the settings", started);
    }

    @Test
    public void groupsAreCreatedRenamedReorderedAndDeleted() throws Exception {
        long ann = card("Ann", 1);
        group("Friends", 1);
        group("Family", 2);
        start();
        // "+" row: new group
        groups().performItemClick(null, groups().getAdapter().getCount() - 1, -3);
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.group_name)).setText("Work");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new group takes index 3, after Friends at 1 and Family at 2.
        assertEquals(1, count("group_name='Work' AND group_index=3"));

        GroupManagerDialogFragment manager = new GroupManagerDialogFragment();
        manager.show(activity.getFragmentManager(), "Sort Dialog");
        idle();
        ListView rows = (ListView) manager.getDialog().findViewById(R.id.sort_manage_list);
        // rename Friends to Family: refused as a duplicate
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.group_name)).setText("Family");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A duplicate name shows the failure toast and leaves Friends unchanged.
        assertEquals(getString(R.string.add_group_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("group_name='Friends'"));
        ((EditText) rename.findViewById(R.id.group_name)).setText("Team");
        // The same dialog is reused for a valid name, and the rename keeps index 1.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count("group_name='Team' AND group_index=1"));

        // drag Team below Family
        rows.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Laid out at 300 by 1000 so rows have positions. The drag starts 5 px inside row 0 and
        // ends 5 px inside row 1.
        rows.layout(0, 0, 300, 1000);
        float from = rows.getChildAt(0).getTop() + 5;
        float to = rows.getChildAt(1).getTop() + 5;
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, to, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, to, 0));
        // Dropping Team on Family's row swaps their indexes: Team 2, Family 1.
        assertEquals(1, count("group_name='Team' AND group_index=2"));
        assertEquals(1, count("group_name='Family' AND group_index=1"));

        // minus button of the first row (Family) and confirm
        manager.loadGroups();
        // After loadGroups the reordered list puts Family at row 0.
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.sort_minus).performClick();
        // The latest dialog is the delete confirmation; accepting it removes Family and leaves
        // Team.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("group_name='Family'"));
        assertEquals(1, count("group_name='Team'"));
        manager.dismiss();

        // drag the card onto the Work row of the groups column
        ListView column = groups();
        // Five entries: All, Ungrouped, Team (index 2), Work (index 3) and the add row.
        waitFor(() -> column.getAdapter().getCount() == 5);
        column.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        column.layout(0, 0, 300, 3000);
        View workRow = column.getChildAt(3);
        float y = workRow.getTop() + workRow.getHeight() / 2f;
        // Row 3 is Work; its adapter id is the group id the link is checked against.
        long work = column.getAdapter().getItemId(3);
        ClipData clip = new ClipData("Data", new String[] {"text/plain"},
                new ClipData.Item(Long.toString(ann)));
        // Events are sent in the order of a real drag: started, location over the row, drop with
        // the clip, ended.
        column.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, null));
        column.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, 10, y, null));
        column.dispatchDragEvent(drag(DragEvent.ACTION_DROP, 10, y, clip));
        column.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, null));
        // Passes once a relationship row links the Work group and Ann's card.
        waitForLink(work, ann);
    }

    @Test
    public void typingOverALongGroupNameRenamesIt() throws Exception {
        card("Ann", 1);
        // A name long enough that replacing it on a single keystroke shows the whole text was
        // selected.
        group("Friends from school, the tennis club and the old flats on Baker Street in London", 1);
        start();
        GroupManagerDialogFragment manager = new GroupManagerDialogFragment();
        manager.show(activity.getFragmentManager(), "Sort Dialog");
        idle();
        ListView rows = (ListView) manager.getDialog().findViewById(R.id.sort_manage_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        AlertDialog rename = latestDialog();
        // the whole name is selected: a typed "T" replaces it
        rename.findViewById(R.id.group_name).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // KEYCODE_T gives a lowercase t, which becomes the whole new name.
        assertEquals(1, count("group_name='t'"));
    }

    /** Waits until the card is in the group. */
    private void waitForLink(long group, long card) throws Exception {
        // Queried once and requeried on each poll so new relationship rows appear. It is closed
        // only after the wait succeeds.
        Cursor link = resolver.query(RelationshipContract.CONTENT_URI, null,
                "group_id=" + group + " AND contact_id=" + card, null, null);
        waitFor(() -> {
            link.requery();
            return link.getCount() == 1;
        });
        link.close();
    }

    /**
     * Finds the public DragEvent.obtain overload with twelve parameters by reflection. It passes
     * the action, the coordinates, and the clip with its description, and throws if no such
     * overload exists.
     */
    private static DragEvent drag(int action, float x, float y, ClipData data) throws Exception {
        for (java.lang.reflect.Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterTypes().length == 12) {
                return (DragEvent) m.invoke(null, action, x, y, 0f, 0f, 0, null,
                        data == null ? null : data.getDescription(), data, null, null, false);
            }
        }
        throw new AssertionError("no DragEvent.obtain");
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    @Test
    public void selectedCardsShowInThePaneAndGoIntoAGroupByTheDialog() throws Exception {
        // Bob gets created_date 2 and Ann 1, so Bob is row 0 by date.
        card("Bob", 2);
        // Ann's front image has just the pane's size
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // A temporary JPEG with the pick animation item's width and height, linked to Ann through
        // a data row of kind 12 that holds its path.
        java.io.File face = java.io.File.createTempFile("ann", ".jpg");
        Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.pick_animation_item_width), res.getDimensionPixelSize(
                R.dimen.pick_animation_item_height), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,
                90, new java.io.FileOutputStream(face));
        long ann = card("Ann", 1, new Object[] {12, "data1", face.getPath()});
        long work = group("Work", 1);
        assertTrue(ann != work);
        start();
        // two panes: the detail of the current card beside the list
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.list_detail)
                instanceof com.pelrofen.camcardhd.fragment.CardDetailFragment);
        // Select mode shows the edit tip, sets display mode 12 and puts a PickCardFragment in the
        // detail pane.
        shadowOf(activity).clickMenuItem(R.id.main_select);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips_main_edit).getVisibility());
        assertEquals(12, activity.browseState.getDisplayMode());
        PickCardFragment pane = (PickCardFragment) activity.getFragmentManager()
                .findFragmentById(R.id.list_detail);
        assertNotNull(pane);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_detail).getVisibility());

        // Ann is the older card: second row by date
        cards().performItemClick(cards().getAdapter().getView(1, null, cards()), 1, ann);
        assertEquals("1 selected", activity.actionMode.getTitle().toString());
        CardAnimationView pile = (CardAnimationView) activity.findViewById(R.id.pick_animation_view);
        // The pile fills asynchronously, so it is polled until it holds one card.
        waitFor(() -> pile.getCardCount() == 1);

        // The add-members item opens a group chooser whose row 0 is Work, the only user group.
        activity.handleContextMenuItem(activity.actionMode.getMenu().findItem(R.id.tool_add_members));
        AlertDialog choose = latestDialog();
        choose.getListView().performItemClick(null, 0, 0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForLink(work, ann);

        // Finishing the action mode hides the edit tip, sets display mode 11 and restores the
        // detail fragment.
        activity.actionMode.finish();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tips_main_edit).getVisibility());
        assertEquals(11, activity.browseState.getDisplayMode());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.list_detail)
                instanceof com.pelrofen.camcardhd.fragment.CardDetailFragment);

        // the tapped group names the list
        groups().performItemClick(null, 2, work);
        TextView header = (TextView) activity.findViewById(R.id.group_name);
        waitFor(() -> "Work (1)".equals(header.getText().toString()));
    }

    @Test
    public void syncProgressAndResultShow() throws Exception {
        card("Ann", 1);
        start();
        // onSyncComplete with a progress of 42.5 stores it in the static syncProgress and leaves
        // syncing true.
        SyncStatus status = new SyncStatus();
        status.setProgress(42.5f);
        activity.syncListener.onSyncComplete(status);
        idle();
        assertEquals(42.5f, MainActivity.syncProgress, 0f);
        assertTrue(activity.syncing);

        // A failure status with code -101 ends syncing, sets progress to -1 and shows a toast.
        status.setCode(-101);
        activity.syncListener.onSyncFailure(status);
        idle();
        assertFalse(activity.syncing);
        assertEquals(-1f, MainActivity.syncProgress, 0f);
        assertNotNull(ShadowToast.getLatestToast());
    }
}
