/*
 * Maps a cloud folder of vCard files plus one settings.txt onto local card rows and the account
 * row, through the BaseSyncAdapter callbacks. Incoming files arrive through addFile, updateFile,
 * writeText or deleteFile; each strips the extension to get a cid and finds the card row by
 * sync_cid, while settings.txt goes to applySettings to choose the default "my card". Outgoing
 * changes come from listFiles, which turns changed cards and a pending default-card setting into
 * ChangeRecords; applyRemoteItem later stamps them as synced. The folder revision lives in the
 * account's data_revision column, and the defaultSid field carries a chosen default card across
 * calls until its vcf arrives.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.cloud.ChangeRecord;
import com.pelrofen.cloud.CloudItem;
import com.pelrofen.cloud.Folder;
import com.pelrofen.sync.BaseSyncAdapter;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class CardSyncAdapter extends BaseSyncAdapter{

    final String appTag = "CamCard";
    /**
     * Cid of a card named as default by settings.txt before its vcf has been stored locally; it is
     * mirrored under "setting_my_card_default_sid" in shared preferences and both are cleared once
     * a vcf with this cid is saved.
     */
    private String defaultSid = null;
    ContentResolver resolver;
    Context context;
    /**
     * Row id in AccountsContract used for every account-level read and write, except deleteFile's
     * settings branch, which reads "Account_ID" from preferences instead.
     */
    long accountId;

    public CardSyncAdapter(Context context, long accountId) {
        resolver = context.getContentResolver();
        this.context = context;
        this.accountId = accountId;
    }
    @Override
    public void markAllPending(int newVersion) {
        // Sets sync_state 3 on every row behind syncUri, which countPending(false) and listFiles
        // type 7 then pick up, and zeroes data_revision so getSyncStatus reports revision 0.
        ContentValues values = new ContentValues();
        values.put("sync_state", 3);
        int rc = resolver.update(CardsContract.syncUri, values, null, null);
        CamCardUtil.logDebug("SYNC_UTIL", "update " + rc + " contacts ");

        Uri uri = ContentUris.withAppendedId(
                AccountsContract.CONTENT_URI, accountId);
        values.clear();
        values.put("data_revision", 0); // reset the data revision
        resolver.update(uri, values, null, null);

    }

    @Override
    public void updateFile(String path, String fileName, int revision,
            InputStream stream, long fileLength, long modifyTime)
            throws IOException {
        // Reads exactly fileLength bytes, looping because read may return fewer than asked; a -1
        // before the buffer is full throws EOFException, so a short stream stores nothing.
        byte[] vcardData = new byte[(int) fileLength];
        int readLength = 0;
        do {
            int count = stream.read(vcardData, readLength, (int)fileLength - readLength);
            if (count == -1)
                throw new EOFException("Server close stream!");
            readLength += count;
        } while (readLength < fileLength);
        CamCardUtil.logInfo("SYNC_UTIL", "read " + readLength + "bytes");

        // The cid is the name before the last dot, so "abc.vcf" gives "abc"; a name without a dot
        // is used whole.
        int index = fileName.lastIndexOf(".");

        String cid = fileName;
        if (index != -1)
            cid = fileName.substring(0, index);
        Cursor cursor;
        // A vcf is matched to its card row by sync_cid; any other name, such as settings.txt,
        // reads the account row, so columns 1 and 2 are the default-card time and account_state
        // instead.
        if (fileName.endsWith(".vcf")) {
            cursor = resolver.query(CardsContract.CONTENT_URI, new String[] {"_id",
                    "sync_timestamp", "sync_state"}, "sync_cid=?",
                    new String[] {cid}, null);
        } else {
            Uri uri = ContentUris.withAppendedId(
                    AccountsContract.CONTENT_URI, accountId);
            cursor = resolver.query(uri, new String[] {
                    "_id", "def_mcard_time",
                    "account_state" }, null, null, null);
        }
        // When no row matches, nothing is written: updateFile only refreshes rows that already
        // exist.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Stored times are in milliseconds and the remote modifyTime is in seconds, so
                // dividing by 1000 lets them be compared; 5000 ms becomes 5 s.
                long lastModifiedTime = cursor.getLong(1)/1000;
                int status = cursor.getInt(2);
                cursor.close();
                // Conflict check for non-txt files: status 2 skips the update outright, and any
                // other non-zero status keeps the local row when its time is later than the remote
                // one, e.g. local 8 s against remote 6 s returns here. Status 0 and settings.txt
                // always take the remote content.
                if (status != 0 && !fileName.endsWith(".txt")) {
                    if (status == 2) {
                        return;
                    }
                    CamCardUtil.logDebug("SYNC_UTIL", "time " + lastModifiedTime + ">" + modifyTime + "?");
                    // check modifyTime
                    if (lastModifiedTime > modifyTime) {
                        return; // newer than remote file, keep local changes
                    }
                }
                CamCardUtil.logDebug("SYNC_UTIL", "modify id" + id);

                if (fileName.equals("settings.txt")){
                    String content = new String(vcardData);
                    applySettings(content, revision, modifyTime);
                }
                else if (fileName.endsWith(".vcf")) {
                    VCardEntry vcardEntry = VCard.parseOneCard(vcardData);
                    // A negative result from saveEntry stops here, so the row is not marked
                    // synced.
                    if (ContactSyncHelper.saveEntry(vcardEntry, id, resolver,
                            context) < 0)
                        return;
                    // The arriving card is the one settings.txt named as default earlier; it is
                    // now made the account's default, with both default times set to the same
                    // instant so buildDefaultCardItem does not send the setting back.
                    if (defaultSid != null && cid.equals(defaultSid)) {
                        long modified_time = System.currentTimeMillis();
                        ContentValues values = new ContentValues();
                        values.put("def_mycard", id);
                        values.put("def_mycard_sid", cid);
                        values.put("def_mcard_time", modified_time);
                        values.put("def_mcard_sync_time", modified_time);
                        Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
                        resolver.update(uri, values, null, null);

                        //clear default sid
                        defaultSid = null;
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().remove("setting_my_card_default_sid")
                                .commit();
                    }

                    // Marks the card clean: state 0, the remote time in milliseconds and the
                    // remote revision, which getVersion later reports for this cid.
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    values.put("sync_timestamp",
                            (long) modifyTime * 1000);
                    values.put("sync_revision", revision);
                    Uri uri = ContentUris.withAppendedId(
                            CardsContract.CONTENT_URI, id);
                    resolver.update(uri, values, null, null);
                }
            } else
                cursor.close();
        }
    }

    @Override
    public void deleteFile(String path, String fileName, int revision,
            long modifyTime) {
        int index = fileName.lastIndexOf(".");

        String cid = fileName;
        if (index != -1)
            cid = fileName.substring(0, index);
        Cursor cursor;
        // Same cid and row lookup as updateFile; the cursor supplies the row id, and for
        // settings.txt the account row is read only to confirm it exists.
        if (fileName.endsWith(".vcf")) {
            cursor = resolver.query(CardsContract.CONTENT_URI, new String[] {"_id",
                    "sync_timestamp"}, "sync_cid=?", new String[] {cid}, null);
        } else {
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
            cursor = resolver.query(uri, new String[]{"_id", "def_mcard_time"}, null, null, null);
        }
        if (cursor != null) {
            if (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long lastModifiedTime = cursor.getLong(1)/1000;
                cursor.close();

                // A removed settings.txt clears the default card, but only when the local default
                // choice is older than the remote deletion, compared in seconds.
                if (fileName.equals("settings.txt")) {
                    long aid = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getLong("Account_ID", -1L);
                    if (aid != -1) {
                        Uri uri = ContentUris.withAppendedId(
                                AccountsContract.CONTENT_URI, aid);
                        Cursor c = resolver.query(uri, new String[]{
                                "def_mcard_time"}, null, null,
                                null);
                        if (c != null && c.moveToNext()) {
                            long updateTime = c.getLong(0)/1000;
                            if (updateTime < modifyTime)
                                CamCardUtil.setDefaultMyCard(context, -1);
                        }
                        if (c != null)
                            c.close();
                    }
                } else {
                    Uri uri = ContentUris.withAppendedId(
                            AccountsContract.CONTENT_URI, accountId);
                    // Reads the current default card id, or keeps -1 when the account row is
                    // missing, to see whether the card being removed is the default.
                    Cursor c = resolver.query(uri, new String[]{"def_mycard", "def_mcard_time"}, null, null, null);
                    long did = -1;
                    if (c != null) {
                        if (c.moveToNext())
                            did = c.getLong(0);
                        c.close();
                    }
                    // Deleting the default card resets the default fields to none, stamping both
                    // times equal so no settings upload follows, and records the removed id under
                    // "setting_my_card_default_id".
                    if (id == did) { // clear default card
                        long modified_time = System.currentTimeMillis();

                        ContentValues values = new ContentValues();
                        values.put("def_mycard", -1);
                        values.put("def_mycard_sid", (String)null);
                        values.put("def_mcard_time", modified_time);
                        values.put("def_mcard_sync_time",
                                modified_time);
                        int rc = resolver.update(uri, values, null, null);
                        PreferenceManager
                                .getDefaultSharedPreferences(context).edit()
                                .putLong("setting_my_card_default_id", id)
                                .commit();
                        
                        CamCardUtil.logDebug("SYNC_UTIL", "delete default card(vcf),update account status " + rc);
                    } 
                    
                    // The card row is removed after the default check so its id was still
                    // comparable to def_mycard.
                    Uri uri1 = ContentUris.withAppendedId(CardsContract.CONTENT_URI, id);
                    resolver.delete(uri1, null, null);
                }

            } else
                cursor.close();
        }
    }

    @Override
    public void writeText(String path, String fileName, int revision,
            String text, long modifyTime) {
        int index = fileName.lastIndexOf(".");

        String cid = fileName;
        if (index != -1)
            cid = fileName.substring(0, index);

        // Stays -1 when the file is not a vcf or no row has this cid; saveEntry's result then
        // replaces it.
        long cardId = -1;
        if (fileName.endsWith(".vcf")) {
            Cursor cursor = resolver.query(CardsContract.CONTENT_URI, new String[] {
                    "_id", "sync_timestamp" },
                    "sync_cid=?", new String[]{cid}, null);
            if (cursor == null)
                return;
            if (cursor.moveToNext()) {
                long lastModifiedTime = cursor.getLong(1) / 1000;
                cardId = cursor.getLong(0);
            }
            cursor.close();
        }

        // From here the text follows the same path as a downloaded file: settings go to
        // applySettings, a vcf is parsed, saved, matched against defaultSid and marked synced.
        if (fileName.equals("settings.txt")){
            applySettings(text, revision, modifyTime);
        } else if (fileName.endsWith(".vcf")) {
            VCardEntry vcardEntry = VCard.parseOneCard(text.getBytes());
            cardId = ContactSyncHelper.saveEntry(vcardEntry, cardId, resolver,
                    context);
            // A negative id means the entry was not saved; returning here leaves no sync state
            // written.
            if (cardId < 0)
                return;
            if (defaultSid != null && cid.equals(defaultSid)) {
                long modified_time = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("def_mycard", cardId);
                values.put("def_mycard_sid", cid);
                values.put("def_mcard_time", modified_time);
                values.put("def_mcard_sync_time", modified_time);
                Uri uri = ContentUris.withAppendedId(
                        AccountsContract.CONTENT_URI, accountId);
                resolver.update(uri, values, null, null);

                // clear default sid
                defaultSid = null;
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .remove("setting_my_card_default_sid").commit();
            }

            ContentValues values = new ContentValues();
            values.put("sync_state", 0);
            // modifyTime is in seconds and sync_timestamp in milliseconds, so a modifyTime of 6 is
            // stored as 6000.
            values.put("sync_timestamp", (long) modifyTime * 1000);
            values.put("sync_revision", revision);
            Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId);
            resolver.update(uri, values, null, null);
        }
    }

    @Override
    public void addFile(String path, String fileName, int revision,
            InputStream stream, long fileLength, long modifyTime)
            throws IOException {
        // Same full-length read as updateFile; an early end of stream throws EOFException before
        // anything local changes.
        byte[] vcardData = new byte[(int) fileLength];
        int readLength = 0;
        do {
            int count = stream.read(vcardData, readLength, (int) fileLength - readLength);
            if (count == -1)
                throw new EOFException("Server close stream!");
            readLength += count;
        }while (readLength < fileLength);
        CamCardUtil.logInfo("SYNC_UTIL","read " + readLength + " bytes");

        int index = fileName.lastIndexOf(".");

        String cid = fileName;
        if (index != -1)
            cid = fileName.substring(0, index);

        // An existing row with this cid is reused; otherwise -1 is passed to saveEntry.
        long cardId = -1;
        if (fileName.endsWith(".vcf")) {
            Cursor cursor = resolver.query(CardsContract.CONTENT_URI, new String[] {
                    "_id", "sync_timestamp" },
                    "sync_cid=?", new String[]{cid}, null);
            if (cursor.moveToNext()) {
                long lastModifiedTime = cursor.getLong(1) / 1000;
                cardId = cursor.getLong(0);
            }
            cursor.close();
        }

        if (fileName.equals("settings.txt")) {
            applySettings(new String(vcardData), revision, modifyTime);
        } else if (fileName.endsWith(".vcf")) {
            VCardEntry vcardEntry = VCard.parseOneCard(vcardData);
            // A vcf that cannot be parsed is logged and skipped, so no row is created or marked
            // synced for it.
            if (null == vcardEntry) {
                CamCardUtil.logInfo("SYNC_UTIL", "ERROR:  vcf parse failed !!! we miss a file");
                return;
            }
            cardId = ContactSyncHelper.saveEntry(vcardEntry, cardId, resolver,
                    context);
            if (cardId < 0)
                return;
            // Completes a default choice that settings.txt made before this card existed locally.
            if (defaultSid != null && cid.equals(defaultSid)) {
                long modified_time = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("def_mycard", cardId);
                values.put("def_mycard_sid", cid);
                values.put("def_mcard_time", modified_time);
                values.put("def_mcard_sync_time", modified_time);
                Uri uri = ContentUris.withAppendedId(
                        AccountsContract.CONTENT_URI, accountId);
                resolver.update(uri, values, null, null);

                // clear default sid
                defaultSid = null;
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .remove("setting_my_card_default_sid").commit();
            }

            // Marks the newly stored card as synced with the remote time in milliseconds and the
            // remote revision.
            ContentValues values = new ContentValues();
            values.put("sync_state", 0);
            values.put("sync_timestamp", (long) modifyTime * 1000);
            values.put("sync_revision", revision);
            Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId);
            resolver.update(uri, values, null, null);
        }
    }

    /**
     * Reads the default card from settings text and applies it when the remote settings are at
     * least as new as the local default choice, otherwise leaving the local choice in place.
     */
    void applySettings(String data, int revision, long modifyTime) {
        CamCardUtil.logDebug("SYNC_UTIL", "setting:\t" + data);
        String cid;
        try {
            // get default-mycard
            modifyTime = modifyTime * 1000;
            // Takes everything after the 15-character key "Default-mycard=" and cuts it at the
            // first dot past position 0, so "Default-mycard=abc.vcf" yields "abc"; any exception
            // or an empty result leaves settings untouched.
            cid = data.substring(data.indexOf("Default-mycard=") + 15);
            int index = cid.indexOf('.');
            if (index > 0)
                cid = cid.substring(0, index);

            if (TextUtils.isEmpty(cid))
                return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Uri uri = ContentUris.withAppendedId(
                AccountsContract.CONTENT_URI, accountId);
        Cursor cursor = resolver.query(uri, new String[] {
                "def_mycard", "def_mycard_sid",
                "def_mcard_time" }, null, null, null);
        long id = -1;
        String old_cid = null;
        long updateTime = 0;
        // With no account row, id stays -1, old_cid null and updateTime 0, so the remote setting
        // is applied.
        if (cursor.moveToNext()) {
            id = cursor.getLong(0);
            updateTime = cursor.getLong(2);
            old_cid = cursor.getString(1);
        }
        cursor.close();

        // Equal times count as remote-wins: local 6000 ms against remote 6 s applies the setting.
        if (updateTime <= modifyTime) {
            if (cid.equals(old_cid)) {
            }
            cursor = resolver.query(CardsContract.CONTENT_URI, new String[] {
                    "_id" }, "sync_cid=?", new String[] {cid},
                    null);
            // When the card is already local, it becomes the default at once; both default times
            // get the same value so buildDefaultCardItem does not upload this setting again.
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
                // make this card the default card
                long modified_time = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("def_mycard", id);
                values.put("def_mycard_sid", cid);
                values.put("def_mcard_time", modified_time);
                values.put("def_mcard_sync_time",
                        modified_time);
                int rc = resolver.update(uri, values, null, null);
                CamCardUtil.logDebug("SYNC_UTIL", "update setting :" + rc);

                values.clear();
                // touch the card's modified time
                values.put("last_modified_time",
                        System.currentTimeMillis());
                Uri uri1 = ContentUris.withAppendedId(CardsContract.CONTENT_URI, id);
                resolver.update(uri1, values, null, null);
            } else {
                // card not synced yet, remember its sid until the file arrives
                defaultSid = cid;
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putString("setting_my_card_default_sid", cid)
                        .commit();
            }
            cursor.close();
        }
    }

    @Override
    public void setBaseVersion(int version) {
        
        ContentValues values = new ContentValues();
        // Stores the folder revision that getSyncStatus returns on the next sync.
        values.put("data_revision", version);
        Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI,
                accountId);
        int rc = resolver.update(uri, values, null, null);
        CamCardUtil.logDebug("SYNC_UTIL", "update revision " + version + " row " + rc);
    }

    @Override
    public Folder getSyncStatus() {
        Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI,
                accountId);
        // A missing account row or cursor leaves the revision at 0, the same value markAllPending
        // writes.
        Cursor cursor = resolver.query(uri, new String[] {"data_revision"},
                null, null, null);

        int version = 0;
        if (cursor != null) {
            if (cursor.moveToNext())
                version = cursor.getInt(0);
            cursor.close();
        }
        CamCardUtil.logDebug("SYNC_UTIL", "local revision " + version);
        return Folder.create(appTag, version);
    }

    @Override
    public int getVersion(CloudItem entry) {
        String fileName = entry.getName();
        int index = fileName.lastIndexOf(".");

        String cid = fileName;
        if (index != -1)
            cid = fileName.substring(0, index);

        int version = -1;
        Cursor cursor = resolver.query(CardsContract.CONTENT_URI,
                new String[] {"sync_revision"},
                "sync_cid=?", new String[] {cid}, null);
        if (cursor.moveToNext()) {
            version = cursor.getInt(0);
        }
        cursor.close();
        return version;
    }



    @Override
    public void applyRemoteItem(ChangeRecord item) {
        // For settings, stamping def_mcard_sync_time with the current time makes it at least
        // def_mcard_time, so buildDefaultCardItem returns null until the default changes again.
        if (item instanceof SettingsFile) {
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI,
                    accountId);
            long modified_time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("def_mcard_sync_time",
                    modified_time);
            int rc = resolver.update(uri, values, null, null);
            CamCardUtil.logDebug("SYNC_UTIL", "update Settings.txt stata " + rc);
        } else {
            VcardAttachment attachment = (VcardAttachment) item;
            String cid = item.getName();
            Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI,
                    attachment.modifiedTime);
            // Actions 0, 1 and 3 keep the row and record its cid, timestamp and revision, passing
            // state 0 to updateSyncState; any other action deletes the row addressed by
            // attachment.modifiedTime.
            if (attachment.action == 1
                    || attachment.action == 3
                    || attachment.action == 0) {
                ContentValues values = new ContentValues();
                values.put("sync_cid", cid);
                values.put("sync_timestamp", System.currentTimeMillis());
                CamCardUtil.updateSyncState(context, attachment.modifiedTime,
                        0, false);
                values.put("sync_revision", attachment.revision);
                int rc = resolver.update(uri, values, null, null);
                CamCardUtil.logDebug("SYNC_UTIL", "update contact sync stat " + uri + "\t" + rc);
            } else
                resolver.delete(uri, null, null);

        }
    }

    @Override
    public int countPending(boolean add) {
        String selection;
        if (add){
            selection = "sync_state==2";
        } else {
            selection = "sync_state==1 OR sync_state==3";
        }
        Cursor cursor = resolver.query(CardsContract.syncUri, new String[] {"_id"}, selection, null, null);
        int count = 0;
        if (cursor != null){
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    @Override
    public Vector<ChangeRecord> listFiles(String apptag, int type, int version) {
        Vector<ChangeRecord> changes = new Vector<ChangeRecord>();
        String selection = null;
        // Type 0 lists every row not in state -1; type 7 also drops state 0; any other type passes
        // a null selection, so every row behind syncUri is queried.
        switch (type) {
        case 0:
            selection = "sync_state <> -1";
            break;
        case 7:
            selection = "sync_state <> 0 AND sync_state <> -1";
            break;
        default:
            break;
        }

        Cursor cursor = resolver.query(CardsContract.syncUri, new String[] {
                "_id",
                "sync_cid",
                "sync_state",
                "last_modified_time" },
                selection, null, null);
        String cid;
        String vcard = null;
        long id = 0;
        long updateTime = 0;
        int status;
        // Each listed card gets the next version number: starting from 10 with two cards gives 10
        // and 11, and the default-card item, if any, gets 12.
        while (cursor.moveToNext()) {
            id = cursor.getLong(0);
            updateTime = cursor.getLong(3)/1000;
            cid = cursor.getString(1);
            vcard = ContactSyncHelper.buildVCard(id, resolver, cid);
            status = cursor.getInt(2);
            // In a type 0 listing, rows in state 2 are deleted locally and not listed, and every
            // other row is reported with status 1.
            if (type == 0) {
                if (status == 2) {
                    Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, id);
                    resolver.delete(uri, null, null);
                    continue;
                }else {
                    status = 1;
                }
            }

            changes.add(new VcardAttachment(vcard, cid, status , version++, updateTime, id));
            // After a card is queued, CamCardUtil.updateSyncState is called with -1 for it.
            CamCardUtil.updateSyncState(context, id, -1, false);
        }
        cursor.close();
        VcardAttachment attach = buildDefaultCardItem(resolver, accountId, version++);
        if (attach != null)
            changes.add(attach);
        return changes;
    }



    /**
     * Builds the settings item announcing the default card, only when def_mcard_time is later than
     * def_mcard_sync_time; it returns null when accountId is -1, the account row is absent, the
     * times show nothing new, or the default card has no sync_cid.
     */
    VcardAttachment buildDefaultCardItem(ContentResolver resolver, long accountId, int version) {
        String cid = null;
        long defaultUpdateTime = System.currentTimeMillis();
        if (accountId != -1L) {
            Uri uri = ContentUris.withAppendedId(
                    AccountsContract.CONTENT_URI, accountId);
            Cursor cursor = resolver.query(uri, new String[] {
                    "def_mycard", "def_mcard_time", "def_mcard_sync_time" }, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    defaultUpdateTime = cursor.getLong(1);
                    long defaultUploadSyncTime = cursor.getLong(2);
                    CamCardUtil.logDebug("SYNC_UTIL", "def mycard " + defaultUpdateTime + ">" + defaultUploadSyncTime + "=" + (defaultUpdateTime > defaultUploadSyncTime));
                    // Equal times mean the current default was already sent or came from the
                    // server, as the writes in applySettings and applyRemoteItem set both columns
                    // together.
                    if (defaultUpdateTime <= defaultUploadSyncTime) {
                        cursor.close();
                        return null;
                    }
                    // A negative id means no default card is set; cid then stays null and no item
                    // is built.
                    if (id >= 0) {
                        Uri uri1 = ContentUris.withAppendedId(
                                CardsContract.CONTENT_URI, id);
                        Cursor cardCursor = resolver.query(uri1, new String[] {
                                "sync_cid" }, null, null, null);
                        if (cardCursor.moveToNext())
                            cid = cardCursor.getString(0);
                        cardCursor.close();
                    }
                    CamCardUtil.logDebug("SYNC_UTIL", "def mycard " + cid + "(" + id + ")");
                }
                cursor.close();
            }
        }
        // The item carries the default time in seconds, so 9000 ms is sent as 9, with 3 as its
        // action.
        if (!TextUtils.isEmpty(cid))
            return new SettingsFile(version,
                    defaultUpdateTime / 1000,
                    3, cid);
        return null;
    }

}
