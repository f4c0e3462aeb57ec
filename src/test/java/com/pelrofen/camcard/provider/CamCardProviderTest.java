/*
 * Tests the card provider end to end through the application's ContentResolver, so each call goes
 * through the authority the manifest registers. Cards come from Cards.card, and groups and links
 * from the two helpers here. Each test then checks row counts on the card, data, group, link,
 * search, account and sync URIs, covering delete cascades, filtering by the account in the default
 * preferences, search inside and outside a group, and rollback of a failed batch.
 */
package com.pelrofen.camcard.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The provider as the manifest registers it, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class CamCardProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The helper lives in a static field, and clearing it makes the provider open a new one;
        // the exact counts below rely on starting with no rows.
        CardDatabaseHelper.instance = null;
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        try {
            // A null cursor would throw here; otherwise the cursor is closed even when counting
            // fails.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private long insertGroup(String name) {
        ContentValues group = new ContentValues();
        group.put("group_name", name);
        return ContentUris.parseId(resolver.insert(GroupsContract.CONTENT_URI, group));
    }

    private void link(long groupId, long cardId) {
        ContentValues link = new ContentValues();
        link.put(RelationshipContract.GROUP_ID, groupId);
        link.put(RelationshipContract.CONTACT_ID, cardId);
        resolver.insert(RelationshipContract.CONTENT_URI, link);
    }

    @Test
    public void cardsDataAndGroupsGoThroughTheResolver() {
        long card = Cards.card("Ann Lee");
        Cursor c = resolver.query(ContentUris.withAppendedId(CardsContract.CONTENT_URI, card),
                new String[] {"sync_cid", "sync_account_id"}, null, null, null);
        c.moveToFirst();
        // With no Account_ID preference set, a new card gets a 24-character sync_cid and
        // sync_account_id -1.
        assertEquals(24, c.getString(0).length());
        assertEquals(-1L, c.getLong(1));
        c.close();
        // Cards.card wrote only the name row, so the card's data URI holds one row.
        assertEquals(1, count(ContentUris.withAppendedId(ContactsDataContract.personUri, card), null));

        ContentValues values = new ContentValues();
        values.put("data1", "Ann B. Lee");
        // The update goes by selection on the plain data URI and touches just that name row.
        assertEquals(1, resolver.update(ContactsDataContract.CONTENT_URI, values, "contact_id=" + card, null));

        long group = insertGroup("Friends");
        link(group, card);
        Cards.card("Bob Stone");
        // Ann is the only linked card, so the group view has one row and the not-in-group view has
        // only Bob.
        assertEquals(1, count(ContentUris.withAppendedId(CardsContract.groupUri, group), null));
        assertEquals(1, count(CardsContract.notInGroupUri, null));
        Cursor counts = resolver.query(GroupsCountContract.CONTENT_URI, new String[] {"COUNT"}, null, null, null);
        counts.moveToFirst();
        assertEquals(1, counts.getInt(0));
        counts.close();

        ContentValues account = new ContentValues();
        account.put("account_name", "ann@example.com");
        assertNotNull(resolver.insert(AccountsContract.CONTENT_URI, account));
        assertEquals(1, count(AccountsContract.CONTENT_URI, null));

        // Deleting the card by id also removes its data rows and its group link.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(CardsContract.CONTENT_URI, card), null, null));
        assertEquals(0, count(ContactsDataContract.CONTENT_URI, "contact_id=" + card));
        assertEquals(0, count(RelationshipContract.CONTENT_URI, null));
    }

    @Test
    public void cardsAndGroupsShowOnlyTheCurrentAccountAndNotDeleted() {
        // This card is made before Account_ID is set, so it gets account -1.
        Cards.card("No Account");
        // commit writes synchronously, so the next insert already sees account 7.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putLong("Account_ID", 7L).commit();
        long mine = Cards.card("Mine");
        insertGroup("Work");
        // With no selection only the account 7 card is listed, yet a selection of its own reaches
        // both cards, so the account filter does not narrow a caller's selection.
        assertEquals(1, count(CardsContract.CONTENT_URI, null));
        assertEquals(1, count(GroupsContract.CONTENT_URI, null));
        assertEquals(2, count(CardsContract.CONTENT_URI, "sync_account_id IN (-1, 7)"));

        ContentValues deleted = new ContentValues();
        deleted.put("sync_state", CardsContract.DELETE);
        // Marking the card DELETE takes it out of the card list, while the sync view returns one
        // row.
        resolver.update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, mine), deleted, null, null);
        assertEquals(0, count(CardsContract.CONTENT_URI, null));
        assertEquals(1, count(CardsContract.syncUri, null));
    }

    @Test
    public void searchFindsCardsByTheirDataRowsWithinAGroup() {
        long ann = Cards.card("Ann Lee");
        Cards.card("Bob Stone");
        long group = insertGroup("Friends");
        link(group, ann);
        String like = "data1 LIKE '%Lee%'";
        assertEquals(1, count(CardSearchContract.CONTENT_URI, like));
        // Only Bob Stone contains an o, so the search finds one card.
        assertEquals(1, count(CardSearchContract.CONTENT_URI, "data1 LIKE '%o%'"));
        assertEquals(1, count(ContentUris.withAppendedId(CardSearchContract.searchGroupUri, group), like));
        // Ann, the only match, is in a group, and Bob, the only card outside it, doesn't match, so
        // both of these are empty.
        assertEquals(0, count(CardSearchContract.searchNoGroupUri, like));
        assertEquals(0, count(ContentUris.withAppendedId(CardSearchContract.searchOutsideGroupUri, group), like));
        assertNull("a selection that is no whole expression is refused",
                resolver.query(CardSearchContract.CONTENT_URI, null, "1) OR (1", null, null));
    }

    @Test
    public void deletingAGroupKeepsItsCardsAndDropsTheLinks() {
        long card = Cards.card("Ann Lee");
        long group = insertGroup("Friends");
        link(group, card);
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(GroupsContract.CONTENT_URI, group), null, null));
        assertEquals(0, count(RelationshipContract.CONTENT_URI, null));
        assertEquals(1, count(CardsContract.CONTENT_URI, null));
    }

    @Test
    public void aBatchThatFailsHalfWayLeavesNothing() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The second insert takes its contact_id from the first result by back reference; the
        // third names a path the provider has no match for.
        ops.add(ContentProviderOperation.newInsert(CardsContract.CONTENT_URI).withValue("sort_name_pinyin", "X").build());
        ops.add(ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI)
                .withValueBackReference("contact_id", 0).withValue("data1", "X").build());
        ops.add(ContentProviderOperation.newInsert(Uri.parse("content://" + ProviderConfig.authority + "/nothing")).build());
        try {
            resolver.applyBatch(ProviderConfig.authority, ops);
            fail("the unknown URI must fail the batch");
        } catch (RuntimeException expected) {
        }
        // After the failure neither the card nor its data row remains, so the batch ran as one
        // unit.
        assertEquals(0, count(CardsContract.syncUri, null));
        assertEquals(0, count(ContactsDataContract.CONTENT_URI, null));
        ops.remove(2);
        assertEquals(2, resolver.applyBatch(ProviderConfig.authority, ops).length);
        assertEquals(1, count(ContactsDataContract.CONTENT_URI, null));
    }
}
