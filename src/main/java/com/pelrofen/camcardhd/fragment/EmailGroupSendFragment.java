/*
 * Builds a list of contacts with their email addresses from the app's contacts data provider and
 * shows it in a dialog as an expandable list with every contact expanded. When the user confirms,
 * the checked state of each address is written back as its is_primary flag, and an email chooser
 * opens addressed to the checked addresses. buildGroups is static and runs before the dialog, and
 * its result must reach setGroups before onCreateDialog, because setupList reads groups.size().
 * sendEmails saves the selections and then sendAndDismiss opens the chooser, clears the
 * ContactListController selection and closes the dialog.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.ContactEmail;
import com.pelrofen.camcardhd.model.ItemGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class EmailGroupSendFragment extends DialogFragment implements
        View.OnClickListener {
    /**
     * List of ItemGroup entries, one per contact, each holding that contact's ContactEmail
     * children or null; setupList and saveSelections both dereference it without a null check.
     */
    private ArrayList groups;
    Activity activity;
    ExpandableListView listView;
    private ExpandableListView.OnGroupClickListener groupClickListener = new EmailGroupClickListener(this);
    private ExpandableListView.OnChildClickListener childClickListener = new EmailChildClickListener(this);

    public void setGroups(ArrayList groups) {
        this.groups = groups;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so the dialog created later uses the light dialog
        // theme.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Light_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(activity);
        builder.setPositiveButton(android.R.string.ok,
                new EmailSendConfirmListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(R.string.c_email_title_select);
        builder.setView(createView());
        return builder.create();
    }

    private View createView() {
        View view = View.inflate(activity, R.layout.group_send_list, null);
        setupList(view);

        return view;
    }

    private void setupList(View view) {
        // The root of group_send_list is itself the ExpandableListView, so this cast breaks if the
        // layout gets a wrapper view.
        listView = (ExpandableListView) view;
        listView.setGroupIndicator(null);
        listView.setDividerHeight(1);

        EmailGroupAdapter adapter = new EmailGroupAdapter(this, groups);
        listView.setAdapter(adapter);

        // Every group is expanded up front so all addresses are visible without tapping a contact.
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            listView.expandGroup(i);
        }
        listView.setOnGroupClickListener(new EmailGroupNoOpClickListener(this));
        listView.setOnChildClickListener(childClickListener);
    }

    /**
     * Returns an empty list for null or empty input. Contacts that have email rows
     * (content_mimetype 5) come first, ordered by how many addresses they have, most first. Input
     * ids with no email rows are appended after them in input order, with a null item list and
     * unchecked; ids of zero or below are dropped.
     */
    public static ArrayList buildGroups(Context context, ArrayList contactIds) {
        ArrayList result = new ArrayList();
        if ((contactIds == null) || (contactIds.isEmpty())) {
            return result;
        }

        // ArrayList.toString gives "[3, 8, 12]", so stripping the brackets leaves "3, 8, 12" for
        // the SQL IN clause.
        String rawIdsString = contactIds.toString().replace("[", "")
                .replace("]", "");
        // A copy, so removing each id that has email rows leaves only the ids without any and the
        // caller's list is untouched.
        ArrayList receivedContactIds = new ArrayList<Long>(contactIds);
        ContentResolver resolver = context.getContentResolver();
        Resources resources = context.getResources();

        Cursor cursor = resolver.query(ContactsDataContract.CONTENT_URI,
                new String[] { "contact_id", "count(content_mimetype)" },
                "content_mimetype = 5 AND contact_id in (" + rawIdsString
                        + ") Group By contact_id", null,
                "count(content_mimetype) DESC");
        if (cursor != null) {
            long contactId;
            while (cursor.moveToNext()) {
                boolean checkedAllFlag = true;
                boolean primaryAlreadySetFlag = false;
                int primaryFirstIndex = -1;
                contactId = cursor.getLong(0);
                // A long argument cannot narrow to remove(int index), so it is boxed to Long and
                // remove(Object) deletes the matching id.
                receivedContactIds.remove(contactId);

                ArrayList<ContactEmail> contactEmails = null;
                Cursor childCursor = resolver.query(
                        ContentUris.withAppendedId(
                                ContactsDataContract.personUri, contactId),
                        new String[] { "_id", "data1", "data2", "is_primary",
                                "data3" }, "content_mimetype = "
                                + 5
                                + "", null, null);

                if (childCursor != null) {
                    contactEmails = new ArrayList<ContactEmail>();
                    while (childCursor.moveToNext()) {
                        String label;
                        int type = childCursor.getInt(2);
                        // Type 0 takes its label text from the row's data3 column, index 4 in the
                        // projection; other types get a label from CardUtils.
                        if (type == 0) {
                            label = childCursor.getString(4);
                        } else {
                            label = CardUtils.getLabelName(resources,
                                    5,
                                    type);
                        }

                        // An is_primary value of 2 counts as unchecked and any other value as
                        // checked, matching the 1 or 2 that buildPrimaryUpdate writes.
                        boolean oldChecked = (childCursor.getInt(3) != 2);
                        // Stays true only while every row so far is checked; after the first
                        // unchecked row it stays false.
                        if (checkedAllFlag && oldChecked) {
                            checkedAllFlag = true;
                        } else {
                            checkedAllFlag = false;
                        }
                        primaryAlreadySetFlag = (primaryAlreadySetFlag)
                                || (oldChecked);
                        // Remembers the cursor position of the first row of type 2 or 17. Rows are
                        // added in cursor order, so this position is also the index in
                        // contactEmails.
                        if ((primaryFirstIndex < 0)
                                && ((type == 2) || (type == 17))) {
                            primaryFirstIndex = childCursor.getPosition();
                        }
                        ContactEmail entity = new ContactEmail(contactId,
                                childCursor.getLong(0),
                                5,
                                childCursor.getString(1), label, oldChecked,
                                oldChecked, false);
                        contactEmails.add(entity);
                    }
                    childCursor.close();
                }
                // When no address was checked, one default is checked: the first type 2 or 17 row,
                // otherwise row 0. For example, with two unchecked rows where row 1 has type 2,
                // row 1 gets checked and checkedAllFlag stays false; only a single-address contact
                // becomes all-checked this way.
                if ((!primaryAlreadySetFlag) && (contactEmails != null)
                        && (contactEmails.size() > 0)) {
                    int index = (primaryFirstIndex < 0) ? 0 : primaryFirstIndex;
                    ContactEmail contactEmail = (ContactEmail) contactEmails
                            .get(index);
                    contactEmail.setChecked(true);
                    if (contactEmails.size() == 1) {
                        checkedAllFlag = true;
                    }
                }
                // The name is data1 of the contact's first mimetype 1 row, or null if there is
                // none.
                String name = queryFirstValue(resolver, contactId);
                ItemGroup entity = new ItemGroup(contactId, name, contactEmails,
                        checkedAllFlag);
                result.add(entity);
            }
            cursor.close();
        }
        if ((receivedContactIds != null) && (!receivedContactIds.isEmpty())) {
            for (Iterator i = receivedContactIds.iterator(); i.hasNext();) {
                long contactId = (Long) i.next();
                // Ids of zero or below get no group.
                if (contactId > 0) {
                    String name = queryFirstValue(resolver, contactId);
                    ItemGroup entity = new ItemGroup(contactId, name, null,
                            false);
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Returns data1 from the first mimetype 1 row under the contact's person URI, or null when the
     * cursor is null or empty.
     */
    private static String queryFirstValue(ContentResolver resolver,
            long contactId) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(
                ContactsDataContract.personUri, contactId),
                new String[] { "data1" }, "content_mimetype = 1", null,
                null);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Joins the checked addresses, each followed by ";", so two checked addresses give "a@x;b@y;".
     * It also queues one is_primary update for every address, checked or not, and applies them in
     * one batch. Groups with no items add nothing. If the batch fails, the error is only printed
     * and the address string is still returned.
     */
    final String saveSelections() {
        StringBuilder sb = new StringBuilder();
        ArrayList operations = new ArrayList();

        for (Iterator i = groups.iterator(); i.hasNext();) {
            ItemGroup group = (ItemGroup) i.next();
            ArrayList children = group.getItems();
            if (children != null) {
                for (Iterator j = children.iterator(); j.hasNext();) {
                    ContactEmail entity = (ContactEmail) j.next();
                    if (entity.isChecked()) {
                        sb.append(entity.getEmail()).append(";");
                    }
                    operations.add(buildPrimaryUpdate(entity.getDataId(),
                            entity.isChecked()));
                }
            }
        }
        try {
            activity.getContentResolver().applyBatch(
                    ProviderConfig.authority, operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * emailList goes straight into the mailto URI as recipients. msgSubject is sent as the
     * EXTRA_TEXT extra, and the image, when given, as a file URI in EXTRA_STREAM. A non-null
     * packageName limits the intent to that app, and a chooser is shown in every case.
     */
    public static void sendEmail(Activity activity, String emailList,
            String msgSubject, String imagePath, String packageName) {
        CardUtils.logInfo("", "formatEmails:" + emailList);
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:" + emailList));

        if (msgSubject != null) {
            intent.putExtra("android.intent.extra.TEXT", msgSubject);
        }
        if (imagePath != null) {
            intent.putExtra("android.intent.extra.STREAM",
                    Uri.fromFile(new File(imagePath)));
        }

        if (packageName != null) {
            intent.setPackage(packageName);
        }
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.email_selector)));
    }

    /**
     * Checked becomes is_primary 1 and unchecked becomes 2, the same encoding buildGroups reads
     * back.
     */
    private ContentProviderOperation buildPrimaryUpdate(long dataId,
            boolean isPrimary) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI,
                        dataId));
        builder.withValue("is_primary", isPrimary ? Integer.valueOf(1)
                : Integer.valueOf(2));
        return builder.build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.icon_status:
            // The icon's tag holds the group position. Only the group's own flag is toggled here;
            // its child addresses are left as they are, and invalidateViews redraws the rows to
            // show the new state.
            int position = ((Integer) v.getTag()).intValue();
            ItemGroup group = (ItemGroup) ((EmailGroupAdapter) listView
                    .getExpandableListAdapter()).getGroup(position);
            if (group != null) {
                group.setChecked(!group.isChecked());
                listView.invalidateViews();
            }
            break;
        }
    }

    /**
     * More than 100 groups go to EmailSendTask; smaller lists are saved and sent on the calling
     * thread.
     */
    final void sendEmails() {
        // Large selections are saved in the background
        if ((groups != null) && (groups.size() > 100)) {
            new EmailSendTask(this).execute(new Void[0]);
        } else {
            sendAndDismiss(saveSelections());
        }
    }

    /**
     * Opens the chooser with no text or attachment, clears the selection in ContactListController
     * if one exists, then closes the dialog.
     */
    void sendAndDismiss(String emails) {
        EmailGroupSendFragment.sendEmail(activity, emails, null, null, null);
        ContactListController controller = ContactListController
                .getInstance(activity);
        if (controller != null) {
            controller.resetSelection();
        }
        dismiss();
    }
}
