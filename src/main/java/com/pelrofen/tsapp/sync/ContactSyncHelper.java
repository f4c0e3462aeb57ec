/*
 * Converts a card in the app's content provider to vCard text and back, for sync. buildVCard reads
 * the card row, then every data row of the card (each tagged with an integer content_mimetype),
 * then the card's group memberships, and feeds them all to a VCardBuilder. saveEntryWithSysId goes
 * the other way. It builds one ordered list of ContentProviderOperations: the card insert or the
 * old-data delete, relationship rows, the card update, then one data insert per field. It applies
 * the list in one batch, and back references to operation 0 tie new rows to a freshly inserted
 * card. The photo helpers write thumbnails and rendered card images to disk while the list is
 * built, and loadEntry reads the plain data rows back into a VCardEntry.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.cardrender.CardRenderer;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcard.provider.UuidGenerator;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fields, so every method is static and all state lives in the content provider, files on
 * disk and the default shared preferences.
 */
public class ContactSyncHelper {
    
    /**
     * Returns vCard text for card contactId. A null sync_cid adds no cid. Otherwise only the text
     * before the first dot is used, so "abc.vcf" becomes "abc", while ".vcf" stays whole because a
     * dot at position 0 is not cut. Group ids and the pid list are always appended, possibly as
     * empty strings.
     */
    public static String buildVCard(long contactId, ContentResolver resolver, String sync_cid) {
        VCardBuilder vcard = new VCardBuilder(-1073741824);
        Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, contactId);
        // The getter indexes below follow this order: 0 state, 1 created date, 2 company pinyin, 4
        // source, 5 source id.
        String[] projection = new String[] {"recognize_state", "created_date", "sort_comapny_pinyin", "sort_name_pinyin", "card_source", "sync_source_id"};
        if (sync_cid != null) {
            int pos = sync_cid.indexOf(".");
            if (pos > 0) {
                sync_cid = sync_cid.substring(0, pos);
            }
            vcard.appendCid(sync_cid);
        }

        // Only the first row is read. A null cursor leaves the card-level properties out but still
        // builds the data part.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                vcard.appendCardState(cursor.getString(0));
                vcard.appendCardTime(cursor.getLong(1));
                vcard.appendPyCorp(cursor.getString(2));
                vcard.appendCardSource(cursor.getInt(4));
                vcard.appendCardSourceID(cursor.getString(5));
    
            }
            cursor.close();
        }
        
        // All data rows of the card, with no projection, so columns are looked up by name below.
        uri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);
        Cursor cur1 = resolver.query(uri, null, null, null, null);
        int mimiTypeIdx = cur1.getColumnIndex("content_mimetype");
        int typeIdx = cur1.getColumnIndex("data2");
        int labelIdx = cur1.getColumnIndex("data3");
        int dataIdx = cur1.getColumnIndex("data1");
        int priIdx = cur1.getColumnIndex("is_primary");
        int posIdx = cur1.getColumnIndex("data10");
        
        // the type keeps its previous value when a row's type cannot be read
        int mime, type = 0;
        String label, data;
        boolean isPri;
        // Collects values from mimetype 16 and 17 rows, comma-joined, and is written once after
        // the loop.
        StringBuilder pid = new StringBuilder();
        // One instance is reused for every row, and setPos is called before the switch, so each
        // append sees the current row's data10 position.
        VCardEntry.ExtraData datapos = new VCardEntry.ExtraData();
        while (cur1.moveToNext()) {
            mime = cur1.getInt(mimiTypeIdx);
            try {
                type = cur1.getInt(typeIdx);
            } catch (Exception e) {
                e.printStackTrace();
            }
            label = cur1.getString(labelIdx);
            data = cur1.getString(dataIdx);
            isPri = false;
            // Any nonzero is_primary counts as primary.
            if (cur1.getInt(priIdx) != 0) {
                isPri = true;
            }
            datapos.setPos(cur1.getString(posIdx));
            // These codes are the same ones saveEntryWithSysId writes. Rows with any other code
            // add nothing.
            switch (mime) {
            case 1: // structured name
    
                // Same column layout saveEntryWithSysId writes for the name row: data3 family,
                // data2 given, data5 middle, data6 suffix, data4 prefix, data1 display name, data8
                // and data7 pinyin.
                String firstName = cur1.getString(cur1.getColumnIndex("data2"));
                String lastName = cur1.getString(cur1.getColumnIndex("data3"));
                String middleName = cur1.getString(cur1.getColumnIndex("data5"));
                String suffix = cur1.getString(cur1.getColumnIndex("data6"));
                String prefix = cur1.getString(cur1.getColumnIndex("data4"));
                String displayName = cur1.getString(cur1.getColumnIndex("data1"));
                String familyPinyin = cur1.getString(cur1.getColumnIndex("data8"));
                String givenPinyin = cur1.getString(cur1.getColumnIndex("data7"));
                HashMap<Integer, String> nameFieldMap = new HashMap<Integer, String>(5);
                nameFieldMap.put(Contacts.StructuredName.GIVEN_NAME, firstName);
                nameFieldMap.put(Contacts.StructuredName.FAMILY_NAME, lastName);
                nameFieldMap.put(Contacts.StructuredName.MIDDLE_NAME, middleName);
                nameFieldMap.put(8, suffix);
                nameFieldMap.put(7, prefix);
                nameFieldMap.put(Contacts.StructuredName.DISPLAY_NAME, displayName);
        
                vcard.appendNameProperties(nameFieldMap, datapos);
                vcard.appendPyName(familyPinyin, givenPinyin);
                break;
            case 2: // phone
                vcard.appendPhone(type, label, data, isPri, datapos);
                
                break;
            case 3: // postal address
                String street = cur1.getString(cur1.getColumnIndex("data4"));
                String city = cur1.getString(cur1.getColumnIndex("data6"));
                String state = cur1.getString(cur1.getColumnIndex("data7"));
                String country = cur1.getString(cur1.getColumnIndex("data9"));
                String zip = cur1.getString(cur1.getColumnIndex("data8"));
                String extractAddress = cur1.getString(cur1.getColumnIndex("data5"));
                HashMap<Integer, String> addrMap = new HashMap<Integer, String>(5);
                addrMap.put(3, city);
                addrMap.put(4, state);
                addrMap.put(5, country);
                addrMap.put(2, street);
                addrMap.put(1, zip);
                addrMap.put(7, extractAddress);
                vcard.appendPostal(type, label, addrMap, isPri, datapos);
                break;
    
            case 4: // organization
                String company = cur1.getString(cur1.getColumnIndex("data6"));
                String dep = cur1.getString(cur1.getColumnIndex("data5"));
                String title = cur1.getString(cur1.getColumnIndex("data4"));
                vcard.appendOrganization(type, label, company, dep, title, isPri, datapos);
                // The primary company is also emitted as the company sort value, which
                // saveEntryWithSysId uses on import to mark the matching organization primary
                // again.
                if (isPri) {
                    vcard.appendCropSort(company);
                }
        
                break;
            case 5: // email
                vcard.appendEmail(type, label, data, isPri, datapos);
                
                break;
            case 6: // IM
                vcard.appendIm(type, label, data, isPri, datapos);
                break;
            case 7: // website
                vcard.appendWebsite(type, label, data, datapos);
                break;
            case 10: // SNS
                vcard.appendSNS(type, label, data, datapos);
                break;
                
            case 11: // event, type 3 is the birthday
                // saveEntryWithSysId stores the birthday with data2 set to 3, so it round-trips
                // through this branch.
                if (type == 3) {
                    vcard.appendBirthday(data, datapos);
                } else {
                    vcard.appendAnniversary(type, label, data, datapos);
                }
                break;
            case 12: // front card photo
                // Photo rows keep the stored file path in data2 (see addCardPhotoOperations), so
                // that column is read as a string here rather than through the numeric type.
                vcard.appendFrongCardPhoto(CamCardUtil.getFileName(cur1.getString(typeIdx)));
                // The angle lives in data4 and is emitted only when nonzero, matching the save
                // side, which writes it only when nonzero.
                int angle = cur1.getInt(cur1.getColumnIndex("data4"));
                if (angle != 0) {
                    vcard.appendAngle(angle);
                }
                break;
            case 13: // back card photo
                vcard.appendBackCardPhoto(CamCardUtil.getFileName(cur1.getString(typeIdx)));
                angle = cur1.getInt(cur1.getColumnIndex("data4"));
                if (angle != 0) {
                    vcard.appendBackAngle(angle);
                }
                break;
            case 14: // card template
                vcard.appendCardTemplate(data);
                break;
            case 15: // photo thumbnail
                // data1 holds the thumbnail file path. The whole file is read into a buffer sized
                // from the file length, and an IOException is logged and leaves the photo out
                // without stopping the loop.
                if (data != null) {
                    File f = new File(data);
                    try {
                        FileInputStream stream = new FileInputStream(f);
                        byte[] buffer = new byte[(int)f.length()];
                        stream.read(buffer);
                        stream.close();
                        CamCardUtil.logInfo("SYNC_UTIL", "read thumb" + buffer.length);
                        vcard.appendPhoto(buffer);
                        CamCardUtil.logDebug("SYNC_UTIL", "build photo over");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 16: // extra info
                
                // Extra-info rows store their unknown data in data2 and pid text in data1, as
                // written by saveEntryWithSysId.
                vcard.appendUnknownData(cur1.getString(typeIdx));
                if ( !TextUtils.isEmpty(data) ) {
                    // Joins without a leading comma, for example "a" then "b" gives "a,b".
                    if (pid.length() > 0){
                        pid.append(",");
                    }
                    pid.append(data);
                }
                break;
            case 17: // CamCard property
                if ( !TextUtils.isEmpty(data) ) {
                    if (pid.length() > 0){
                        pid.append(",");
                    }
                    // Prefixed with the image directory. On import, saveEntryWithSysId drops pid
                    // items that contain that directory, so these never come back as mimetype 16
                    // data.
                    pid.append( CamCardUtil.getOuterUtil().getImageDir() + "/" + data);
                }
                break;
    
            case 8: // note
                vcard.appendNote(data, datapos);
                break;
            case 9: // nickname
                vcard.appendNickName(data, datapos);
                break;
            case 18: // GPS
                // Expects "latitude;longitude;accuracy", the form saveEntryWithSysId writes. Fewer
                // than three parts adds nothing.
                String[] gps = data.split(";");
                if (null != gps && gps.length >= 3) {
                    vcard.appendGps(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]), Float.parseFloat(gps[2]));
                }
                break;
            }
    
        }
        cur1.close();
        vcard.appendPid(pid.toString());
        StringBuilder gid = new StringBuilder();
        // Subquery picks the groups linked to this card through the relationship table. contactId
        // is a long, so it is concatenated as plain digits.
        String condition = "_id IN (SELECT group_id FROM relationship WHERE contact_id=" + contactId + ")";
        cur1 = resolver.query(GroupsContract.CONTENT_URI, new String[] {"sync_gid"}, condition, null, null);
        // The first id goes in without a comma and each later one with a leading comma, giving
        // "g1,g2,g3". No groups gives an empty string.
        if (cur1.moveToNext()) {
            gid.append(cur1.getString(0));
        }
        while (cur1.moveToNext()) {
            gid.append(",").append(cur1.getString(0));
        }
        cur1.close();
        vcard.appendGid(gid.toString());
        return vcard.toString();
    }

    /**
     * Passes a null sysId, so sys_contact_id is not written.
     */
    public static long saveEntry(VCardEntry vcardEntry, long contactId, ContentResolver resolver, Context context) {
        return saveEntryWithSysId(vcardEntry, contactId, resolver, context, null);
    }

    /**
     * Writes a vCard entry into the cards and data tables in one batch. A negative contactId
     * creates a new card; otherwise the card's data rows and group relations are replaced. Returns
     * the card id, or -1 when the batch fails. A non-empty sysId is stored as sys_contact_id.
     */
    public static long saveEntryWithSysId(VCardEntry vcardEntry, long contactId, ContentResolver resolver, Context context, String sysId){
        
        // Order in operationList matters. For a new card, operation 0 must be the card insert,
        // because every back reference below points at result 0.
        boolean isNewContact = false;
        Uri uri = null;
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // A negative id means the entry becomes a new card.
        if (contactId < 0){
            isNewContact = true;
            
            // insert first
            values.put("sync_cid", vcardEntry.getCid()); // cid
            String source_type = vcardEntry.getCardSourceUid();
            String source_id = vcardEntry.getCardSourceCid();
            // Stored as "type;id" only when both parts are non-empty. Otherwise the column is left
            // unset.
            if ( !TextUtils.isEmpty(source_type) && !TextUtils.isEmpty(source_id) ) {
                values.put("sync_source_id", source_type + ";" + source_id);
            }
            try {
                // A non-numeric creation time is logged and the insert goes ahead without
                // created_date.
                values.put("created_date", Long.valueOf(vcardEntry.getTimeCreate()));
            } catch (NumberFormatException e) {
                
                CamCardUtil.logInfo("SYNC_UTIL", "ERROR\t" + e.getMessage());
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CardsContract.CONTENT_URI);
            builder.withValues(values);
            operationList.add(builder.build());
            
        } else { // delete the contact data if exist
            // For an existing card, the first operation deletes all its data rows. uri is then
            // reused by addOperation as the insert target for the new rows. For a new card uri
            // stays null and addOperation does not use it.
            uri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);
            operationList.add(ContentProviderOperation.newDelete(uri).build());

        }
        /*
         *delete old card relations
         */
        String group_ids = vcardEntry.getGidList();
        // For an existing card, every relationship row of contact_id is removed, so membership is
        // fully replaced by the gid list below. A new card has none to remove.
        if (!isNewContact) {
            ContentProviderOperation.Builder delBuilder = ContentProviderOperation.newDelete(RelationshipContract.CONTENT_URI).withSelection("contact_id=?", new String[] { String.valueOf(contactId) });
            if (isNewContact) {
                delBuilder.withSelectionBackReference(0, 0);
            }
            operationList.add(delBuilder.build());
        }
        // INSERT
        if ( !TextUtils.isEmpty(group_ids) ) {
            
            // Each gid is resolved to a local group _id now, outside the batch. Unknown gids are
            // skipped silently, and a gid listed twice is queried and inserted twice.
            String[] gids = group_ids.split(",");
            Cursor c;
            for (String gid : gids) {
                c = resolver.query(GroupsContract.CONTENT_URI, new String[] { "_id" }, "sync_gid=?", new String[] { gid }, null);
                if (null != c) {
                    if (c.moveToNext()) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RelationshipContract.CONTENT_URI);
                        builder.withValue("group_id", c.getLong(0));
                        if (isNewContact) {
                            // contact_id is taken at apply time from the id returned by operation
                            // 0.
                            builder.withValueBackReference("contact_id", 0);
                        } else {
                            builder.withValue("contact_id", contactId);
                        }
                        operationList.add(builder.build());
                        
                    }
                    c.close();
                }
            }
            
        }
        
        // Defaults to 4 when the entry has no state or a non-numeric one. A parsed value of 1
        // later makes this card the default card.
        int card_state = 4;
        // UPDATE INTO Cards
        values.clear();
        String str = vcardEntry.getCardState();
        if (!TextUtils.isEmpty(str)) {
            try {
                // For example "1" gives 1.
                card_state = Integer.valueOf(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // not a number, fall back to the default state
                card_state = 4;
            }

        }
        values.put("recognize_state", card_state);
        // Every save resets sync_state to 0 and stamps the current time.
        values.put("sync_state", 0);
        values.put("sync_timestamp", System.currentTimeMillis());
        if ( !TextUtils.isEmpty(sysId)) {
            values.put("sys_contact_id", sysId);
        }
        // company pinyin
        String pyCorp = vcardEntry.getPyCorp();
        // The entry's company pinyin is used first. Failing that, its company sort value is passed
        // through resolvePath. If both are empty the column is not written.
        if ( !TextUtils.isEmpty(pyCorp)) {
            values.put("sort_comapny_pinyin", pyCorp);
        } else {
            String corpSort = vcardEntry.getCorpSort();
            if (!TextUtils.isEmpty(corpSort)) {
                values.put("sort_comapny_pinyin", CamCardUtil.getOuterUtil().resolvePath(corpSort));
            }
        }
        // sort name pinyin
        String familyPinyin = vcardEntry.getPyFamilyName();
        String givenPinyin = vcardEntry.getPyGivenName();
        String family = vcardEntry.getFamilyName();
        String given = vcardEntry.getGivenName();
        String sortName = "";
        // Latin names sort given then family, others family then given. For example family pinyin
        // "Zhang" and given pinyin "Wei" give "WeiZhang" for a Latin name and "ZhangWei"
        // otherwise.
        if (CamCardUtil.isLatinName(family) && CamCardUtil.isLatinName(given)) {
            sortName += TextUtils.isEmpty(givenPinyin) ? "" : givenPinyin;
            sortName += TextUtils.isEmpty(familyPinyin) ? "" : familyPinyin;
        } else {
            sortName += TextUtils.isEmpty(familyPinyin) ? "" : familyPinyin;
            sortName += TextUtils.isEmpty(givenPinyin) ? "" : givenPinyin;
        }
        // The formatted name wins over the display name. The chosen value is also written as data1
        // of the name row below.
        String display_name = vcardEntry.getFormatName();
        if (TextUtils.isEmpty(display_name)) {
            display_name = vcardEntry.getDisplayName();
        }
        // When neither pinyin part is present, the sort key falls back to getCachedPath of the
        // display name.
        values.put("sort_name_pinyin", TextUtils.isEmpty(sortName) ? CamCardUtil.getOuterUtil().getCachedPath(display_name, false) : sortName);

        if (isNewContact) {
            // Operation 0's result replaces the first selection argument at apply time, so the
            // update hits the card just inserted.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CardsContract.CONTENT_URI);
            builder.withSelection("_id=?", new String[] { "0" });
            builder.withSelectionBackReference(0, 0);
            builder.withValues(values);
            operationList.add(builder.build());
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardsContract.CONTENT_URI, contactId));
            builder.withValues(values);
            operationList.add(builder.build());
        }
        // Photo
        boolean generatedThumb = false;
        List<VCardEntry.PhotoData> photoList = vcardEntry.getPhotoList();
        if (null != photoList && photoList.size() > 0) {
            // Only the first photo is used. If its bytes decode and save, a mimetype 15 thumbnail
            // row is added and addCardPhotoOperations skips making its own thumbnail. Any
            // exception leaves generatedThumb false.
            VCardEntry.PhotoData photoData = photoList.get(0);
            if ( null != photoData.photoBytes) {
                byte[] buffer = photoData.photoBytes;
                try {
                    Bitmap thumbBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    String thumbName = CamCardUtil.generateThumbName();
                    CamCardUtil.saveBitmap(CamCardUtil.thumbnailDir + thumbName, thumbBitmap);
                    // values is reused for row after row and cleared before each new one.
                    values.clear();
                    values.put("content_mimetype", 15);
                    values.put("data1", CamCardUtil.thumbnailDir + thumbName);
                    addOperation(operationList, values, uri, isNewContact);
                    generatedThumb = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        values.clear();
        String pid = vcardEntry.getPid();
        if (null != pid) {
            // Splits on commas and semicolons. Items that contain the image directory are not
            // kept, and the rest are rejoined with a trailing comma, so "a;b" gives "a,b,". If
            // nothing is kept, pid becomes null and data1 is not written.
            String PID[] = pid.split(",|;");
            StringBuilder pidSave = new StringBuilder();
            String devid = CamCardUtil.getOuterUtil().getImageDir();
            for (String item : PID) {
                if (item.contains(devid)) {
                    int i = item.indexOf('/'); 
                    if (i > 0) {
                        try {
                            Long.valueOf(item.substring(i + 1));
                        } catch (NumberFormatException e) {
                            CamCardUtil.logInfo("SYNC_UTIL", "ERROR\t" + e.toString());
                        }
                    }
                } else {
                    pidSave.append(item).append(","); 
                }
            }
            if (pidSave.length() > 0) {
                pid = pidSave.toString();
            } else {
                pid = null;
            }
            
        }
        if (pid != null) {
            values.put("data1", pid);
        }
        
        // unknowndata put into the ectra datas 
        String unknown = vcardEntry.getUnknownData();
        if (unknown != null) {
            values.put("data2", unknown);
        }
        // A single mimetype 16 row carries both pid (data1) and unknown data (data2), and is added
        // only if at least one of them is present.
        if (values.size() > 0) {
            values.put("content_mimetype", 16);
            addOperation(operationList, values, uri, isNewContact);
        }
        
        String corpSort = vcardEntry.getCorpSort();
        // 根据companysort,对应的company 设为primary
        List<VCardEntry.OrganizationData> organizationList = vcardEntry.getOrganizationList();
        // Organizations whose company equals the sort value are marked primary and all others are
        // unmarked. With no sort value, the entry's own flags stay as they are.
        if (null != corpSort && null != organizationList) {
            for (VCardEntry.OrganizationData dt : organizationList) {
                if (corpSort.equals(dt.companyName)) {
                    dt.isPrimary = true;
                } else {
                    dt.isPrimary = false;
                }
            }
        }
        
        // The front photo row is always added. Its returned path is what setDefaultCard gets when
        // the state is 1. The back photo row is added only when it has data.
        String cardPhotoPath = addCardPhotoOperations(operationList, context, vcardEntry, resolver, uri, generatedThumb, isNewContact);
        addBackCardPhotoOperation(operationList, context, vcardEntry, resolver, uri, isNewContact);
        
        String temp = vcardEntry.getCardTemplate();
        if (!TextUtils.isEmpty(temp)) {
            values.clear();
            values.put("content_mimetype", 14);
            values.put("data1", temp);
            addOperation(operationList, values, uri, isNewContact);
        }
        
        // process the Data datas
        values.put("content_mimetype", 1);
        values.put("data3", vcardEntry.getFamilyName()); // last_name
        values.put("data2", vcardEntry.getGivenName()); // first_name
        values.put("data5", vcardEntry.getMiddleName()); //middle_name
        values.put("data6", vcardEntry.getSuffix()); // suffix
        values.put("data4", vcardEntry.getPrefix()); // prefix
        values.put("data8", familyPinyin);
        values.put("data7", givenPinyin);
        values.put("data1", display_name);

        VCardEntry.NameData nameData = vcardEntry.getNameData();
        if (nameData != null) {
            // data10 keeps the name's position, which buildVCard passes back through setPos.
            values.put("data10", nameData.pos);
        }
        addOperation(operationList, values, uri, isNewContact);
        // Insert Phone
        List<VCardEntry.PhoneData> phoneList = vcardEntry.getPhoneList();
        if (phoneList != null) {
            for (VCardEntry.PhoneData d : phoneList) {
                CamCardUtil.logDebug("SYNC_UTIL", d.data + ">>>>>>>" + d.label + ">>>>>" + d.type);
                values.clear();
                values.put("content_mimetype", 2);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
            }
        }

        // Insert Email
        List<VCardEntry.EmailData> emailList = vcardEntry.getEmailList();
        if (emailList != null) {
            for (VCardEntry.EmailData d : emailList) {
                CamCardUtil.logDebug("SYNC_UTIL", d.data + ">>>>>>>" + d.label + ">>>>>" + d.type);
                values.clear();
                values.put("content_mimetype", 5);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
            }
        }

        // Insert Address
        List<VCardEntry.PostalData> addrList = vcardEntry.getPostalList();
        if (addrList != null) {
            for (VCardEntry.PostalData d : addrList) {
                values.clear();
                values.put("content_mimetype", 3);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data9", d.country);
                values.put("data6", d.localty);
                values.put("data7", d.region);
                values.put("data4", d.street);
                values.put("data5", d.extendedAddress);
                values.put("data8", d.postalCode);
                // data1 holds the address formatted in the default vCard type, next to its
                // separate parts.
                values.put("data1", d.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
                
            }
        }

        
        CamCardUtil.logDebug("SYNC_UTIL", "CorpSort " + corpSort);
        // Insert Organization
        if (organizationList != null) {
            // look for primary
            boolean hasPri = false;
            for (VCardEntry.OrganizationData d : organizationList) {
                CamCardUtil.logDebug("SYNC_UTIL", "Company " + d.companyName + ">>>>>" + d.type);
                values.clear();
                values.put("content_mimetype", 4);
                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data6", d.companyName);
                values.put("data5", d.departmentName);
                values.put("data4", d.titleName);
                values.put("data1", d.getFormattedString());
                values.put("data10", d.pos);
                // Only the first organization flagged primary gets is_primary. If two match the
                // sort value, only the first of them is marked.
                if (d.isPrimary && !hasPri) {
                    hasPri = true;
                    values.put("is_primary", true);
                }
                addOperation(operationList, values, uri, isNewContact);
                
            }
        }

        // Insert IM
        List<VCardEntry.ImData> imList = vcardEntry.getImList();
        if (imList != null) {
            for (VCardEntry.ImData d : imList) {
                values.clear();
                values.put("content_mimetype", 6);

                // The IM protocol goes in data2 and the custom protocol name in data3.
                values.put("data2", d.protocol);
                values.put("data3", d.customProtocol);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
                
            }
        }

        // Insert Website
        List<VCardEntry.WebSiteData> webList = vcardEntry.getWebsiteList();
        if (webList != null) {
            for (VCardEntry.WebSiteData d : webList) {
                values.clear();
                values.put("content_mimetype", 7);

                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
                
            }
        }
        
        List<VCardEntry.SnsData> snsList = vcardEntry.getSnsList();
        if (snsList != null) {
            for (VCardEntry.SnsData d : snsList) {
                values.clear();
                values.put("content_mimetype", 10);

                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
                
            }
        }
        String bday = vcardEntry.getBirthday();
        if(bday != null) {
            values.clear();
            values.put("content_mimetype", 11);

            // Type 3 is what buildVCard checks to emit a birthday rather than an anniversary.
            values.put("data2", 3);
            values.put("data1", bday);
            addOperation(operationList, values, uri, isNewContact);
            
        }
        // Insert Event
        List<VCardEntry.EventData> eventList = vcardEntry.getAnniversaryList();
        if (eventList != null) {
            for (VCardEntry.EventData d : eventList) {
                values.clear();
                values.put("content_mimetype", 11);

                values.put("data2", d.type);
                values.put("data3", d.label);
                values.put("data1", d.data);
                values.put("data10", d.pos);
                addOperation(operationList, values, uri, isNewContact);
                
            }
        }

        // only the first nickname is stored
        List<VCardEntry.NickNameData> nickNameList = vcardEntry.getNickNames();
        if (nickNameList != null) {
            for (VCardEntry.NickNameData nickName : nickNameList) {
                values.clear();
                values.put("content_mimetype", 9);
                values.put("data1", nickName.nickName);
                values.put("data10", nickName.pos);
                addOperation(operationList, values, uri, isNewContact);
                // Leaves the loop after the first nickname, as the comment above says.
                break;
            }
        }
        // insert note, only the first one is stored
        List<VCardEntry.NoteData> noteList = vcardEntry.getNotesList();
        if (noteList != null) {
            for (VCardEntry.NoteData note : noteList) {
                values.clear();
                values.put("content_mimetype", 8);
                values.put("data1", note.note);
                values.put("data10", note.pos);
                addOperation(operationList, values, uri, isNewContact);
                break;
            }
        }
        // Only a positive latitude writes a GPS row. A latitude of zero or below stores nothing.
        if (vcardEntry.getLatitude() > 0) {
            values.clear();
            values.put("content_mimetype", 18);
            // Stored as "latitude;longitude;accuracy", which buildVCard splits on semicolons.
            values.put("data1", vcardEntry.getLatitude() + ";" + vcardEntry.getLongitude() + ";" + vcardEntry.getAccuracy());
            addOperation(operationList, values, uri, isNewContact);
        }

        // now to apply the data
        boolean applied = false;
        try {
            // Every queued operation is applied in one batch against the app's provider authority.
            ContentProviderResult[] result = resolver.applyBatch(ProviderConfig.authority, operationList);
            if (isNewContact) {
                // result[0] is the card insert only for a new contact; for an existing contact the
                // passed id is kept. If applyBatch throws, -1 is returned and no default card is
                // set.
                contactId = ContentUris.parseId(result[0].uri); 
            }
            applied = true;
            

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        if (!applied) {
            return -1;
        }
        // State 1 makes this card the default card, using the front photo path from
        // addCardPhotoOperations.
        if (card_state == 1) {
            CamCardUtil.getOuterUtil().setDefaultCard(context, contactId, cardPhotoPath);
        }
        return contactId;
    }

    /**
     * For a new card, each data row is inserted into the data table with contact_id taken from
     * operation 0's result, so it depends on the card insert being first in the list. For an
     * existing card the row is inserted into phonesUri, the card's data URI.
     */
    static void addOperation(ArrayList<ContentProviderOperation> operationList, ContentValues values, Uri phonesUri, boolean isNew) {

        ContentProviderOperation.Builder builder;
        if (isNew) {
            builder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI).withValueBackReference("contact_id", 0);
        } else {
            builder = ContentProviderOperation.newInsert(phonesUri);
        }
        builder.withValues(values);
        operationList.add(builder.build());
    }

    /**
     * Queues the mimetype 12 front-photo row: data1 the image path, data2 the path under the
     * account folder, data4 a nonzero angle, and data5 a thumbnail. It adds the row even when the
     * entry has no photo, and returns the account path of the photo name or null.
     */
    static String addCardPhotoOperations(ArrayList<ContentProviderOperation> operationList, Context context,
                                         VCardEntry vcardEntry, ContentResolver resolver,
                                         Uri uri, boolean generatedThumb, boolean isNewContact) {

        ContentValues values = new ContentValues();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The account id read from the default preferences names the per-account folder, with a
        // fixed fallback when no account is stored.
        String accountUid = prefs.getString("Account_UID", "noaccount@default");

        accountUid = CamCardUtil.appDir + accountUid + "/";

        int angle = 0;
        // Only the bare file name is kept, so a synced name cannot point outside the image
        // folders.
        String photoName = photoFileName(vcardEntry.getCardPhoto());
        angle = vcardEntry.getAngle();
        if (angle != 0) {
            values.put("data4", angle);
        }
        if ( !TextUtils.isEmpty(photoName)) {
            values.put("data2", accountUid + photoName); // file---> saveDir
            values.put("data1", CamCardUtil.imgDir + photoName);
        }
        
        String temp = vcardEntry.getCardTemplate();
        // With a template, the card image is rendered to the image folder. A missing photo name
        // gets a fresh uuid ".jpg" name, which then also drives the thumbnail and the returned
        // path.
        if (!TextUtils.isEmpty(temp)) {
            String path = "";
            if ( !TextUtils.isEmpty(photoName)) {
                path = CamCardUtil.imgDir + photoName;
            } else {
                photoName = UuidGenerator.generateId() + ".jpg";
                path = CamCardUtil.imgDir + photoName;
            }
            // draw the card image from the template
            try {
                try {
                    List<?> templates = CardRenderer.getTemplates();
                    // Templates are loaded from the card.zip asset only when none are loaded yet.
                    // A load failure is logged and rendering is still attempted.
                    if (null == templates || templates.size() < 1) {
                        CardRenderer.load(null, context.getAssets().open("card.zip"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap bitmap = CardRenderer.renderByName(vcardEntry, temp);
                CamCardUtil.logDebug("SYNC_UTIL", "drawCard" + bitmap);
                if (bitmap != null) {
                    // Written as JPEG at quality 100. The stream is closed in finally even if
                    // compress throws, and the bitmap is recycled afterwards.
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    bitmap.recycle();
                }
                // data1 is set to the render path even when rendering returned null, so it
                // replaces any path set from the photo name.
                values.put("data1", path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        // Without a thumbnail from the entry's photo, one is made from the card image, decoded
        // sampled to about 120 by 120 with the card's angle. If decoding yields nothing, data5 is
        // not written.
        if (!generatedThumb) {

            Bitmap bitmap = CamCardUtil.decodeSampledBitmap(CamCardUtil.imgDir + photoName, 120.0F, 120.0F, angle);
            if (null != bitmap) {
                Bitmap thumbBitmap = CamCardUtil.rotateAndScaleBitmap(context, bitmap);
                String thumbName = CamCardUtil.generateThumbName();
                CamCardUtil.saveBitmap(CamCardUtil.thumbnailDir + thumbName, thumbBitmap);
                values.put("data5", CamCardUtil.thumbnailDir + thumbName);
                bitmap.recycle();
                thumbBitmap.recycle();
            }
        }
        values.put("content_mimetype", 12);
        addOperation(operationList, values, uri, isNewContact);
        // A rendered template with a generated name returns that name under the account folder.
        return (photoName != null ? accountUid + photoName : null);

    }
    
    /**
     * add the back photo data operation
     */
    static void addBackCardPhotoOperation(ArrayList<ContentProviderOperation> operationList, Context context,
                                         VCardEntry vcardEntry, ContentResolver resolver,
                                         Uri uri, boolean isNewContact){
        // Queues the mimetype 13 back-photo row, only when a nonzero angle or a photo name gives
        // it data.
        ContentValues values = new ContentValues();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accountUid = prefs.getString("Account_UID", "noaccount@default");

        accountUid = CamCardUtil.appDir + accountUid + "/";
        
        
        String photoName = photoFileName(vcardEntry.getBackPhoto());
        int angle = vcardEntry.getBackAngle();
        if (0 != angle) {
            values.put("data4", angle);
        }
        if ( !TextUtils.isEmpty(photoName)) {
            values.put("data2", accountUid + photoName); // file---> saveDir
            values.put("data1", CamCardUtil.imgDir + photoName);
        }
        if (values.size() > 0) {
            values.put("content_mimetype", 13);
            addOperation(operationList, values, uri, isNewContact);
            
        }
        
    }

    /**
     * reduce a synced photo name to a plain file name inside its folder
     */
    private static String photoFileName(String name) {
        // Null and empty names are returned unchanged.
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        // Keeps the last path part, so "a/b/c.jpg" gives "c.jpg". A name that leaves "", "." or
        // ".." (such as "/") gives null.
        String fileName = new File(name).getName();
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            return null;
        }
        return fileName;
    }

    /**
     * Builds a fresh VCardEntry from the card's data rows. Photos, template, extra info and GPS
     * rows are not read back.
     */
    public static VCardEntry loadEntry(long id, ContentResolver resolver) {
        VCardEntry entry = new VCardEntry();
        Uri uri = ContentUris.withAppendedId(ContactsDataContract.personUri, id);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int mimiTypeId = cursor.getColumnIndex("content_mimetype");
        int typeIndex = cursor.getColumnIndex("data2");
        int labelIndex = cursor.getColumnIndex("data3");
        int dataIndex = cursor.getColumnIndex("data1");
        int primaryIndex = cursor.getColumnIndex("is_primary");

        // the type keeps its previous value when a row's type cannot be read
        int type = 0;
        while (cursor.moveToNext()) {
            int type_mime = cursor.getInt(mimiTypeId);
            try {
                type = cursor.getInt(typeIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String label = cursor.getString(labelIndex);
            String data = cursor.getString(dataIndex);
            boolean istrue = false;
            if (cursor.getInt(primaryIndex) != 0) {
                istrue = true;
            }
            switch (type_mime) {
            case 1: // structured name
                
                // addNames gets data3, data2, data5, data6, data4 in that order, the columns
                // saveEntryWithSysId writes as family, given, middle, suffix and prefix.
                String last_name = cursor.getString(cursor.getColumnIndex("data2"));
                entry.addNames(cursor.getString(cursor.getColumnIndex("data3")), last_name, cursor.getString(cursor.getColumnIndex("data5")), cursor.getString(cursor.getColumnIndex("data6")), cursor.getString(cursor.getColumnIndex("data4")));
                break;
            case 2: // phone
                entry.addPhone(type, data, label, istrue);
                
                break;
            case 3: // postal address
                String street = cursor.getString(cursor.getColumnIndex("data4"));
                String city = cursor.getString(cursor.getColumnIndex("data6"));
                String state = cursor.getString(cursor.getColumnIndex("data7"));
                String country = cursor.getString(cursor.getColumnIndex("data9"));
                String zip = cursor.getString(cursor.getColumnIndex("data8"));
                
                // The data5 extended address is passed between street and city.
                entry.addPostal(type, street, cursor.getString(cursor.getColumnIndex("data5")), city, state, country, zip, label, istrue);
                break;
            
            case 4: // organization
                String company = cursor.getString(cursor.getColumnIndex("data6"));
                String dep = cursor.getString(cursor.getColumnIndex("data5"));
                String title = cursor.getString(cursor.getColumnIndex("data4"));
                // The sixth argument is always an empty string here.
                entry.addNewOrganization(type, label, company, dep, title, "", istrue);
                break;
            case 5: // email
                entry.addEmail(type, data, label, istrue);
                break;
            case 6: // IM
                // IM rows pass the data4 column as an int next to the label, type and data.
                entry.addIm(cursor.getInt(cursor.getColumnIndex("data4")), label, type, data, istrue);
                break;
            case 7: // website
                entry.addWebSite(type, label, data);
                break;
            case 10: // SNS
                entry.addSns(type, data, label, istrue);
                break;
            case 11: // event
                entry.addEvent(type, data, label, istrue);
                break;
            case 9: // nickname
                entry.addNickName(data);
                break;
            case 8: // note
                entry.addNote(data);
                break;
            }
        }
        cursor.close();
        return entry;
    }

}
