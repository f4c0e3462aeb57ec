/*
 * Drives the card editor under Robolectric with a paused background executor, so asynchronous
 * loads and saves run only when settle() drains them. Each test opens the editor through an intent
 * built by CardUtils and fills or clears form rows by view id. It then saves through the menu and
 * the account chooser, and reads what was written back from the cards provider, the card's data
 * rows and the platform contacts provider. setUp must run before every test so each one starts
 * from an empty card database with the executor installed. open and save both settle before
 * returning, so assertions see finished work.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.model.CardUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A card typed by hand, saved, listed, edited again; the empty-card refusal; labels. */
@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    /**
     * Holds queued AsyncTask work until settle() runs it; JUnit builds a new test instance per
     * test, so each test gets its own executor.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Resets the card database singleton and routes AsyncTasks to the paused executor; this
        // has to happen before any activity is built so that the editor's work is queued here.
        EditTestSupport.setUp(background);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Runs background tasks and main-thread messages until both are idle. */
    private void settle() {
        EditTestSupport.settle(background);
    }

    /**
     * setup() drives the activity through create, start and resume; the settle afterwards lets the
     * editor's background work finish before the test touches the form.
     */
    private EditContactActivity open(Intent intent) {
        EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class, intent)
                .setup().get();
        settle();
        return activity;
    }

    /**
     * Returns one row of a repeatable section, the index-th child of the section's container; the
     * cast requires fieldId to name a ViewGroup.
     */
    private static View row(View form, int fieldId, int index) {
        return ((ViewGroup) form.findViewById(fieldId)).getChildAt(index);
    }

    private static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /** Save, then OK in the account chooser the app shows first. */
    private void save(EditContactActivity activity) {
        // The first settle lets the save start and show the account chooser; clicking its positive
        // button and settling again runs the write, after which the activity finishes.
        shadowOf(activity).clickMenuItem(R.id.edit_save);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        settle();
    }

    private int count(android.net.Uri uri, String selection) {
        // Only _id is fetched because only the row count is used; the cursor is closed before
        // returning.
        Cursor c = resolver.query(uri, new String[] {"_id"}, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Reads the card's data rows for one mimetype code, ordered by _id so rows keep insertion
     * order, and joins each row's columns with '|'. For example, columns "data1,data2" on a row
     * holding 555 0100 and 1 give "555 0100|1", and no rows print as [].
     */
    private List<String> column(long cardId, int mimetype, String columns) {
        Cursor c = resolver.query(ContentUris.withAppendedId(ContactsDataContract.personUri, cardId),
                columns.split(","), "content_mimetype=" + mimetype, null, "_id");
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder value = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                value.append('|').append(c.getString(i));
            }
            values.add(value.toString());
        }
        c.close();
        return values;
    }

    @Test
    public void handTypedCardIsSavedListedAndEditedAgain() {
        // The new-card form starts with one row each in the phone, email, address and org
        // sections, which the row(..., 0) calls below rely on.
        EditContactActivity activity = open(CardUtils.createEditIntent(
                RuntimeEnvironment.getApplication(), true, -1, 5));
        View form = activity.contactView;
        type(form, R.id.box_first_name, "Ann");
        type(form, R.id.box_last_name, "Lee");
        type(row(form, R.id.edit_phone_field, 0), R.id.edit_contact_data, "555 0100");
        // Adding a phone appends a row at index 1; setSelection(0) changes its label, and the
        // settle lets the spinner's selection callback run.
        form.findViewById(R.id.edit_phone_add).performClick();
        View phone2 = row(form, R.id.edit_phone_field, 1);
        type(phone2, R.id.edit_contact_data, "555 0199");
        ((Spinner) phone2.findViewById(R.id.edit_contact_label)).setSelection(0);
        settle();
        type(row(form, R.id.edit_email_field, 0), R.id.edit_contact_data, "ann@example.com");
        type(row(form, R.id.edit_address_field, 0), R.id.box_street, "1 Main St");
        type(row(form, R.id.edit_org_field, 0), R.id.box_company, "Acme");
        // the values read as the name does
        int ink = ((TextView) form.findViewById(R.id.box_first_name)).getCurrentTextColor();
        // Each pair is a section container and the text view inside its first row; every one must
        // use the first-name field's text colour.
        for (int[] f : new int[][] {{R.id.edit_phone_field, R.id.edit_contact_data}, {R.id.edit_email_field,
                R.id.edit_contact_data}, {R.id.edit_address_field, R.id.box_street}, {R.id.edit_org_field, R.id.box_company}}) {
            assertEquals(ink, ((TextView) row(form, f[0], 0).findViewById(f[1])).getCurrentTextColor());
        }
        // The note section is opened through addContactItem with its add button's id, so its row 0
        // exists only after this call.
        activity.addContactItem(R.id.edit_note_add);
        type(row(form, R.id.edit_note_field, 0), R.id.edit_contact_data, "met at the fair");
        save(activity);

        assertTrue(activity.isFinishing());
        // Saving returns the new card's id under edit_new_id; -1 is the value when that extra is
        // absent.
        long id = shadowOf(activity).getResultIntent().getLongExtra("edit_new_id", -1);
        // Exactly one card is listed, and its sort column holds the company in lower case, so Acme
        // reads back as acme.
        Cursor list = resolver.query(CardsContract.CONTENT_URI, new String[] {"sort_comapny_pinyin"},
                null, null, null);
        assertEquals(1, list.getCount());
        list.moveToFirst();
        assertEquals("acme", list.getString(0));
        list.close();
        // Each query checks both the typed text and the order of entry; the two phones differ in
        // their second column because the second phone's label was changed.
        assertEquals("[Lee|Ann]", column(id, 1, "data3,data2").toString());
        assertEquals("[555 0100|1, 555 0199|2]", column(id, 2, "data1,data2").toString());
        assertEquals("[ann@example.com]", column(id, 5, "data1").toString());
        assertEquals("[1 Main St]", column(id, 3, "data4").toString());
        assertEquals("[Acme]", column(id, 4, "data6").toString());
        assertEquals("[met at the fair]", column(id, 8, "data1").toString());
        // no photo: the card image is drawn from the first template of card.zip
        assertEquals(1, column(id, 14, "data1").size());
        // The image row's path must name a file on disk with content.
        assertTrue(new java.io.File(column(id, 12, "data1").get(0)).length() > 0);
        // the chooser's default, the phone's local account, got a raw contact with the card's rows
        assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI, "account_type IS NULL"));
        // The second phone appears exactly once in the platform Data table.
        assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "data1='555 0199'"));

        // Reopens the saved card by its id; deleting the second phone row and saving again leaves
        // only the first phone under the same id.
        EditContactActivity again = open(CardUtils.createEditContactIntent(
                RuntimeEnvironment.getApplication(), true, id));
        row(again.contactView, R.id.edit_phone_field, 1).findViewById(R.id.delete).performClick();
        save(again);
        assertEquals("[555 0100|1]", column(id, 2, "data1,data2").toString());
    }

    /** The last label opens the custom-label dialog: OK keeps the typed label, Cancel goes back. */
    @Test
    public void customLabelsAndEmptiedSections() {
        EditContactActivity activity = open(CardUtils.createEditIntent(
                RuntimeEnvironment.getApplication(), true, -1, 5));
        View form = activity.contactView;
        type(form, R.id.box_first_name, "Ann");
        View phone = row(form, R.id.edit_phone_field, 0);
        type(phone, R.id.edit_contact_data, "555 0100");
        Spinner label = (Spinner) phone.findViewById(R.id.edit_contact_label);
        // The last spinner entry opens the custom-label dialog, whose view is its text field.
        label.setSelection(label.getCount() - 1);
        settle();
        // The typed " Studio;\n" comes back as Studio, so the leading space, the ';' and the
        // newline are dropped before the label is used.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(dialog).getView()).setText(" Studio;\n");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Studio", label.getSelectedItem());

        form.findViewById(R.id.edit_phone_add).performClick();
        Spinner label2 = (Spinner) row(form, R.id.edit_phone_field, 1).findViewById(R.id.edit_contact_label);
        settle();
        label2.setSelection(label2.getCount() - 1);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Cancel leaves the new row's label at Home rather than on the custom entry.
        assertEquals("Home", label2.getSelectedItem());

        // Deleting the only email row hides the whole email section, while the address section,
        // whose row was left empty, stays visible.
        row(form, R.id.edit_email_field, 0).findViewById(R.id.delete).performClick();
        assertEquals(View.GONE, activity.emailGroup.getVisibility());
        assertEquals(View.VISIBLE, activity.addressGroup.getVisibility());
        save(activity);
        long id = shadowOf(activity).getResultIntent().getLongExtra("edit_new_id", -1);
        // The custom label is saved with 0 in data2 and its text in data3.
        assertEquals("[555 0100|0|Studio]", column(id, 2, "data1,data2,data3").toString());
    }

    @Test
    public void emptyCardIsRefused() {
        // Saving a new card with nothing typed shows the content_empty toast and writes no card.
        EditContactActivity activity = open(CardUtils.createEditIntent(
                RuntimeEnvironment.getApplication(), true, -1, 5));
        shadowOf(activity).clickMenuItem(R.id.edit_save);
        settle();
        assertEquals(activity.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
        Cursor list = resolver.query(CardsContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, list.getCount());
        list.close();
    }
}
