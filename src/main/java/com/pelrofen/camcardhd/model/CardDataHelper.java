/*
 * Static helpers for cards, contact data rows, groups and the default card, all going through
 * ContentResolver and the provider contracts. Selections are built as concatenated strings;
 * buildVCardEntry gathers one person's data rows into a VCardEntry and buildVCardText renders it
 * as labelled lines. Most group and contact writes are followed by a sync-state call delegated to
 * CamCardUtil, and deleteGroup batches per-card sync operations with its link delete. The
 * Account_ID preference decides whether the default card is kept on the account row or only in
 * preferences, and getSearchUri keys list and search URIs to the MyCards group id from
 * getMyCardId.
 */
package com.pelrofen.camcardhd.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.CardSearchContract;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.EmailData;
import com.pelrofen.vcard.VCardEntry.EventData;
import com.pelrofen.vcard.VCardEntry.ImData;
import com.pelrofen.vcard.VCardEntry.OrganizationData;
import com.pelrofen.vcard.VCardEntry.PhoneData;
import com.pelrofen.vcard.VCardEntry.PostalData;
import com.pelrofen.vcard.VCardEntry.SnsData;
import com.pelrofen.vcard.VCardEntry.WebSiteData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 卡片管理的数据层帮助类。
 */
public class CardDataHelper {

    /**
     * Looks up the group row whose sync_gid is 'MyCards' and returns its _id, so the result is a
     * group id, not a card id. Only the first row is read. A null cursor or no match leaves -1,
     * which getSearchUri treats as no MyCards group because it tests for a value above 0.
     */
    public static long getMyCardId(ContentResolver resolver) {
        long result = -1;
        // 查询“我的名片”分组
        Cursor myCardGroupCursor = resolver.query(
                GroupsContract.CONTENT_URI,
                new String[] { "_id" }, "sync_gid='MyCards'", null, null);
        if (myCardGroupCursor != null) {
            if (myCardGroupCursor.moveToFirst()) {
                result = myCardGroupCursor.getLong(0);
            }
            myCardGroupCursor.close();
        }
        return result;

    }

    /**
     * Resolves the default card id from one of two stores. With an account id saved (anything but
     * -1) it reads def_mycard from that account's row in AccountsContract. Without one it reads
     * the preference setting_my_card_default_id. A null context, a null cursor or a missing
     * account row all yield -1.
     */
    public static long getDefaultMyCardId(Context context) {
        long result = -1L;
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
            long accountId = pre.getLong("Account_ID", -1L);
            if (accountId != -1L) {
                Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
                Cursor cursor = resolver.query(uri, new String[] { "def_mycard" }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getLong(0);
                    } else {
                        result = -1L;
                    }
                    cursor.close();
                }
            } else {
                // result is still -1 here, so a preference that was never set also gives -1.
                result = pre.getLong("setting_my_card_default_id", result);
            }
        }
        return result;
    }

    /**
     * Writes the default card to both stores. With an account, the account row gets def_mycard
     * plus def_mcard_time set to the current wall-clock millis, and a sync is started. The
     * preference is written whether or not an account exists, using commit(), which blocks until
     * the value is stored. After this call, getDefaultMyCardId's no-account branch returns the
     * same id.
     */
    public static void setDefaultMyCard(Context context, long cardId) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        long accountId = pre.getLong("Account_ID", -1L);
        if (accountId != -1L) {
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("def_mycard", cardId);
            contentValues.put("def_mcard_time", System.currentTimeMillis());
            ContentResolver resolver = context.getContentResolver();
            resolver.update(uri, contentValues, null, null);
            // Only the account path starts SyncService, and it passes the application context.
            startSyncService(context.getApplicationContext());
        }
        // 更新偏好值
        pre.edit().putLong("setting_my_card_default_id", cardId).commit();
    }

    /**
     * 根据关键词查询群组
     * 
     * @param groupName
     *            The group name
     */
    public static Cursor queryGroupByName(String groupName, ContentResolver resolver) {
        // Exact-name lookup that skips rows whose group_name is 'MyCards'. Single quotes are
        // doubled before the name goes into the SQL literal, so O'Neil becomes
        // group_name='O''Neil', and String.valueOf turns a null name into the text null. Any
        // exception from the query is printed and null is returned. On success the caller owns the
        // cursor and must close it, as createGroup does.
        Cursor cur = null;
        try {
            // 转义单引号，避免拼接出错误的 SQL
            cur = resolver.query(GroupsContract.CONTENT_URI,
                    new String[] { "_id" },
                    "group_name<>'MyCards' and group_name='"
                            + String.valueOf(groupName).replace("'", "''") + "'", null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cur;
    }

    /**
     * Returns data1, data4, data6, data5 and content_mimetype for the contact's rows whose
     * content_mimetype is 12, 13, 14 or 15. The GROUP BY is appended to the selection text itself,
     * so it groups only when the provider places the selection at the end of its SQL. In that case
     * at most one row per type comes back. The caller closes the cursor.
     */
    public static Cursor queryContactMainData(long contactId, ContentResolver resolver) {
        Cursor cur = null;
        String[] projection = new String[] {
                "data1",
                "data4",
                "data6",
                "data5",
                "content_mimetype"
        };

        cur = resolver.query(ContactsDataContract.CONTENT_URI, projection, "contact_id"
                + "=" + contactId
                + " AND "
                + "content_mimetype"
                + " IN (15,14,13,12)" +
                " GROUP BY " + "content_mimetype", null, null);

        return cur;
    }

    /**
     * Returns every row of one content_mimetype for the contact. It also reads data2, which
     * queryContactMainData does not, and it applies no grouping, so several rows of the same type
     * all come back. The caller closes the cursor.
     */
    public static Cursor queryContactDataByType(long contactId, int dataType,
            ContentResolver resolver) {
        Cursor cur = null;

        String[] projection = new String[] {
                "data1",
                "data2",
                "data4",
                "data6",
                "data5",
                "content_mimetype"
        };

        cur = resolver.query(ContactsDataContract.CONTENT_URI, projection, "contact_id"
                + "=" + contactId
                + " AND "
                + "content_mimetype"
                + "=" + dataType, null, null);

        return cur;
    }

    /**
     * Queries all columns of every data row under personUri with contactId appended, the same URI
     * that buildVCardEntry walks. An exception while building the URI or querying is printed and
     * null is returned. The caller closes a non-null cursor.
     */
    public static Cursor queryContactDetail(long contactId, ContentResolver resolver) {
        Cursor cur = null;

        Uri uri = null;
        try {
            uri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);
            cur = resolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cur;
    }

    /**
     * Builds a VCardEntry from every data row under personUri/cardId. It switches on
     * content_mimetype and passes fixed dataN columns to the matching adder, and every adder that
     * takes a trailing boolean gets false. Values above 11, or any other value without a case,
     * fall to default and are skipped. Any exception is printed and the entry filled so far is
     * returned, so the result is never null.
     */
    public static VCardEntry buildVCardEntry(long cardId, ContentResolver resolver) {
        VCardEntry entry = new VCardEntry();
        try {
            Cursor cur = null;
            Uri uri = ContentUris.withAppendedId(ContactsDataContract.personUri, cardId);
            cur = resolver.query(uri, null, null, null, null);
            String value;
            if (cur != null) {
                while (cur.moveToNext()) {
                    int dataType = cur.getInt(cur.getColumnIndex("content_mimetype"));
                    switch (dataType) {
                        case 5:
                            entry.addEmail(
                                    cur.getInt(cur.getColumnIndex("data2")),
                                    cur.getString(cur.getColumnIndex("data1")),
                                    cur.getString(cur.getColumnIndex("data3")), false);
                            break;
                        case 2:
                            entry.addPhone(
                                    cur.getInt(cur.getColumnIndex("data2")),
                                    cur.getString(cur.getColumnIndex("data1")),
                                    cur.getString(cur.getColumnIndex("data3")), false);
                            break;
                        case 1:
                            // Type 1 passes data3, data2, data5, data6 and data4 to addNames in
                            // that order, then passes data1 of the same row separately to
                            // addDisplayNames.
                            entry.addNames(
                                    cur.getString(cur.getColumnIndex("data3")),
                                    cur.getString(cur.getColumnIndex("data2")),
                                    cur.getString(cur.getColumnIndex("data5")),
                                    cur.getString(cur.getColumnIndex("data6")),
                                    cur.getString(cur.getColumnIndex("data4")));
                            // display name
                            value = cur.getString(cur.getColumnIndex("data1"));
                            entry.addDisplayNames(value);
                            break;
                        case 3:
                            // The postal arguments are data2 as an int, then data4, data5, data6,
                            // data7, data9, data8 and data3. Note that data9 comes before data8 in
                            // this order.
                            entry.addPostal(
                                    cur.getInt(cur.getColumnIndex("data2")),
                                    cur.getString(cur
                                            .getColumnIndex("data4")),
                                    cur.getString(cur
                                            .getColumnIndex("data5")),
                                    cur.getString(cur
                                            .getColumnIndex("data6")),
                                    cur.getString(cur
                                            .getColumnIndex("data7")),
                                    cur.getString(cur
                                            .getColumnIndex("data9")),
                                    cur.getString(cur
                                            .getColumnIndex("data8")),
                                    cur.getString(cur
                                            .getColumnIndex("data3")), false);
                            break;
                        case 4:
                            // Organization reads data2 as an int, then data3, data6, data5 and
                            // data4, and passes null for the remaining string argument.
                            entry.addNewOrganization(
                                    cur.getInt(cur
                                            .getColumnIndex("data2")),
                                    cur.getString(cur
                                            .getColumnIndex("data3")),
                                    cur.getString(cur
                                            .getColumnIndex("data6")),
                                    cur.getString(cur
                                            .getColumnIndex("data5")),
                                    cur.getString(cur
                                            .getColumnIndex("data4")),
                                    null,
                                    false);
                            break;
                        // default sits between cases but ends with break, so its position does not
                        // affect the cases 8, 6, 10, 9, 11 and 7 written below it.
                        default:
                            break;
                        case 8:
                            entry.addNote(cur.getString(cur.getColumnIndex("data1")));
                            break;
                        case 6:
                            // Unlike the other typed fields, IM reads its first int from data4 and
                            // a second int from data2, with data5 and data1 as the strings.
                            entry.addIm(
                                    cur.getInt(cur
                                            .getColumnIndex("data4")),
                                    cur.getString(cur
                                            .getColumnIndex("data5")),
                                    cur.getInt(cur
                                            .getColumnIndex("data2")),
                                    cur.getString(cur.getColumnIndex("data1")), false);
                            break;
                        case 10:
                            entry.addSns(
                                    cur.getInt(cur
                                            .getColumnIndex("data2")),
                                    cur.getString(cur
                                            .getColumnIndex("data1")),
                                    cur.getString(cur.getColumnIndex("data3")), false);
                            break;
                        case 9:
                            value = cur.getString(cur
                                    .getColumnIndex("data1"));
                            entry.addNickName(value);
                            break;
                        case 11:
                            entry.addEvent(
                                    cur.getInt(cur
                                            .getColumnIndex("data2")),
                                    cur.getString(cur
                                            .getColumnIndex("data1")),
                                    cur.getString(cur
                                            .getColumnIndex("data3")), false);
                            break;
                        case 7:
                            // Website passes data2 as the type, then data3 before data1. This is
                            // the reverse of the phone and email order, where data1 comes before
                            // data3.
                            int type = cur.getInt(cur.getColumnIndex("data2"));
                            entry.addWebSite(
                                    type,
                                    cur.getString(cur
                                            .getColumnIndex("data3")),
                                    cur.getString(cur.getColumnIndex("data1")));
                            break;
                    }
                }
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * 生成类vCard格式的文本
     * 
     * @param cardId
     *            The card id
     * @param context
     *            The context
     */
    public static String buildVCardText(long cardId, Context context) {
        // Renders buildVCardEntry's result as plain text, one item per line, each a resource label
        // followed by a full-width colon. The fixed order is display name, first nickname, phones,
        // emails, addresses, organization parts, IM, websites, SNS, then events. Null or empty
        // lists add nothing, but the name line is always written. For a card with display name A
        // and phones 1 and 2, the text is name-label：A, newline, phone-label：1, newline,
        // phone-label：2.
        StringBuilder vcardText = new StringBuilder();
        VCardEntry entry = buildVCardEntry(cardId, context.getContentResolver());
        StringBuilder itemText;
        // 姓名
        vcardText.append(context.getString(R.string.name))
                .append("：")
                .append(entry.getDisplayName());

        // 昵称
        List<String> nickNameList = entry.getNickNameList();
        // Only the first nickname is shown, even when the list holds several.
        if ((nickNameList != null) && (nickNameList.size() > 0)) {
            vcardText.append("\n").append(context.getString(R.string.nickname)).append("：")
                    .append(nickNameList.get(0));
        }
        String label;
        // 电话
        List<PhoneData> phoneDataList = entry.getPhoneList();
        if ((phoneDataList != null) && (phoneDataList.size() > 0)) {
            label = context.getString(R.string.phone);
            PhoneData phoneData = null;
            for (int i = 0; i < phoneDataList.size(); i++) {
                phoneData = phoneDataList.get(i);
                vcardText.append("\n").append(label).append("：").append(phoneData.data);
            }
        }

        // Email
        List<EmailData> emailDataList = entry.getEmailList();
        if ((emailDataList != null) && (emailDataList.size() > 0)) {
            label = context.getString(R.string.email);
            EmailData emailData = null;
            for (int i = 0; i < emailDataList.size(); i++) {
                emailData = emailDataList.get(i);
                vcardText.append("\n").append(label).append("：").append(emailData.data);
            }
        }

        // 地址
        ArrayList<String> addressTextList = new ArrayList<String>();
        List<PostalData> postalDataList = entry.getPostalList();
        if ((postalDataList != null) && (postalDataList.size() > 0)) {
            label = context.getString(R.string.address);
            PostalData postalData = null;
            for (int i = 0; i < postalDataList.size(); i++) {
                postalData = postalDataList.get(i);
                addressTextList.clear();
                // Blank parts are skipped and the rest are trimmed, in the order street, localty,
                // region, country, postal code.
                if (CardUtils.isNotBlank(postalData.street))
                    addressTextList.add(postalData.street.trim());
                if (CardUtils.isNotBlank(postalData.localty))
                    addressTextList.add(postalData.localty.trim());
                if (CardUtils.isNotBlank(postalData.region))
                    addressTextList.add(postalData.region.trim());
                if (CardUtils.isNotBlank(postalData.country))
                    addressTextList.add(postalData.country.trim());
                if (CardUtils.isNotBlank(postalData.postalCode))
                    addressTextList.add(postalData.postalCode.trim());

                // Parts are joined with tabs. For example, street ' 5 Elm Rd ' and country 'UK'
                // with the other parts blank give '5 Elm Rd\tUK'. An address whose parts are all
                // blank adds no line.
                itemText = null;
                if (!addressTextList.isEmpty()) {
                    itemText = new StringBuilder();
                    boolean first = true;
                    for (String value : addressTextList) {
                        if (!first) {
                            itemText.append("\t");
                        } else {
                            first = false;
                        }
                        itemText.append(value);
                    }
                }
                if (itemText != null && itemText.toString().trim().length() > 0) {
                    vcardText.append("\n").append(label).append("：").append(itemText.toString());
                }
            }
        }
        // 公司+部门+职位
        List<OrganizationData> organizationDataList = entry.getOrganizationList();
        if ((organizationDataList != null) && (organizationDataList.size() > 0)) {
            OrganizationData organizationData = null;
            for (int i = 0; i < organizationDataList.size(); i++) {
                organizationData = organizationDataList.get(i);
                addressTextList.clear();
                // Each organization becomes up to three lines (job title, department, company),
                // each with its own label rather than a shared prefix. The lines are joined by
                // newlines, and the organization is skipped entirely when all three are blank.
                if (CardUtils.isNotBlank(organizationData.titleName)) {
                    addressTextList.add(
                            context.getString(R.string.jobtitle) + "：" + organizationData.titleName.trim());
                }
                if (CardUtils.isNotBlank(organizationData.departmentName)) {
                    addressTextList.add(
                            context.getString(R.string.department) + "："
                                    + organizationData.departmentName.trim());
                }
                if (CardUtils.isNotBlank(organizationData.companyName)) {
                    addressTextList.add(
                            context.getString(R.string.company) + "："
                                    + organizationData.companyName.trim());
                }
                itemText = null;
                if (!addressTextList.isEmpty()) {
                    itemText = new StringBuilder();
                    boolean first = true;
                    for (String value : addressTextList) {
                        if (!first) {
                            itemText.append("\n");
                        } else {
                            first = false;
                        }
                        itemText.append(value);
                    }
                }
                if (itemText != null && itemText.toString().trim().length() > 0) {
                    vcardText.append("\n").append(itemText.toString());
                }

            }
        }

        // 即时消息
        List<ImData> imDataList = entry.getImList();
        if ((imDataList != null) && (imDataList.size() > 0)) {
            ImData imData = null;
            for (int i = 0; i < imDataList.size(); i++) {

                imData = imDataList.get(i);
                // The IM label is the custom protocol when one is present. Otherwise it is the
                // name CardUtils.getLabelName gives for 6, the same value as buildVCardEntry's IM
                // case, and imData.type.
                if (imData.customProtocol == null) {
                    label = CardUtils.getLabelName(
                            context.getResources(),
                            6, imData.type);
                } else {
                    label = imData.customProtocol;
                }
                vcardText.append("\n").append(label).append("：").append(imData.data);
            }
        }

        // 网站
        List<WebSiteData> websiteDataList = entry.getWebsiteList();
        if ((websiteDataList != null) && (websiteDataList.size() > 0)) {
            WebSiteData websiteData = null;
            label = context.getString(R.string.website);
            for (int i = 0; i < websiteDataList.size(); i++) {

                websiteData = websiteDataList.get(i);
                vcardText.append("\n").append(label).append("：").append(websiteData.data);
            }
        }

        // SNS
        List<SnsData> snsDataList = entry.getSnsList();
        if ((snsDataList != null) && (snsDataList.size() > 0)) {
            SnsData snsData = null;
            for (int i = 0; i < snsDataList.size(); i++) {

                snsData = snsDataList.get(i);

                // SNS and events below follow the same rule, each using its own label field, with
                // 10 and 11, the values of their cases in buildVCardEntry.
                if (snsData.label == null)
                {
                    label = CardUtils.getLabelName(
                            context.getResources(),
                            10, snsData.type);
                } else
                {
                    label = snsData.label;
                }
                vcardText.append("\n").append(label).append("：").append(snsData.data);

            }
        }

        // 纪念日
        List<EventData> birthdayDataList = entry.getAnniversaryList();
        if ((birthdayDataList != null) && (birthdayDataList.size() > 0)) {
            EventData birthdayData = null;
            for (int i = 0; i < birthdayDataList.size(); i++) {
                birthdayData = birthdayDataList.get(i);

                if (birthdayData.label == null)
                {
                    label = CardUtils.getLabelName(
                            context.getResources(),
                            11, birthdayData.type);
                } else
                {
                    label = birthdayData.label;
                }
                vcardText.append("\n").append(label).append("：").append(birthdayData.data);
            }
        }

        return vcardText.toString();
    }

    /**
     * 更新群组
     * 
     * @param groupId
     *            The group id
     * @param groupDesc
     *            The group desc
     * @param groupName
     *            The group name
     * @param context
     *            The context
     */
    public static boolean updateGroup(long groupId, String groupName, String groupDesc,
            Context context) {
        // groupId 0 is rejected and returns false. group_name is always written, even when null,
        // while group_desc is written only when non-empty, so an empty description leaves the
        // stored one unchanged. The item is then marked with sync state 3. true means no exception
        // occurred; it does not depend on how many rows the update matched.
        boolean result = false;
        if (groupId != 0) {
            try {
                ContentResolver resolver = context.getContentResolver();

                ContentValues values = new ContentValues();
                values.put("group_name", groupName);
                if (!TextUtils.isEmpty(groupDesc)) {
                    values.put("group_desc", groupDesc);
                }

                resolver.update(GroupsContract.CONTENT_URI, values, "_id=" + groupId,
                        null);

                updateSyncStateOfItem(context, groupId, 3, true);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean updateContactName(long contactId, String contactName, Context context) {

        // Sets data1 on the contact's content_mimetype 15 rows, and inserts such a row when the
        // update matches none. A contactId of 0 or less returns false without touching the
        // provider; otherwise the result is true.
        boolean result = true;

        if (contactId > 0)
        {
            ContentResolver resolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("data1", contactName);

            int count = 0;
            try
            {
                count = resolver.update(ContactsDataContract.CONTENT_URI, values, "contact_id"
                        + "="
                        + contactId
                        + " AND "
                        + "content_mimetype"
                        + "="
                        + 15, null);
            } catch (Exception e)
            {
                e.printStackTrace();

                // If the update throws, the same values plus content_mimetype 15 and contact_id
                // are inserted and the method returns at once, so this path skips updateSyncState.
                values.put("content_mimetype", 15);
                values.put("contact_id", contactId);

                resolver.insert(ContactsDataContract.CONTENT_URI, values);

                return result;
            }

            // A count of 0 means the contact had no type-15 row yet, so values gains the two keys
            // an insert needs.
            if (count == 0)
            {
                values.put("content_mimetype", 15);
                values.put("contact_id", contactId);

                resolver.insert(ContactsDataContract.CONTENT_URI, values);
            }

            // Marks the contact with sync state 3 whether the row was updated or newly inserted.
            updateSyncState(context, contactId, 3, true);
        } else
        {
            result = false;
        }
        return result;
    }

    /**
     * 创建群组
     * 
     * @param groupName
     *            群组名
     * @param groupDesc
     *            群组描述
     * @param context
     *            上下文环境
     * @param groupIndex
     *            群组索引
     */
    public static long createGroup(String groupName, String groupDesc, Context context,
            int groupIndex) {
        // Returns the new group's id, or -1 in three cases: the trimmed name is null or empty, a
        // group with that exact name exists (as queryGroupByName finds it), or anything throws.
        // The description is stored only when non-empty, and groupIndex is stored as given.
        long recordId = -1;
        try {
            if (groupName != null)
                groupName = groupName.trim();
            if (!TextUtils.isEmpty(groupName)) {
                ContentResolver resolver = context.getContentResolver();

                // 查询是否有同名的组
                Cursor myCardGroupCursor = queryGroupByName(groupName, resolver);
                // Only whether the cursor has a first row matters, and it is closed before the
                // insert.
                boolean nameExists = myCardGroupCursor != null && myCardGroupCursor.moveToFirst();
                if (myCardGroupCursor != null) {
                    myCardGroupCursor.close();
                }
                if (!nameExists) {
                    ContentValues values = new ContentValues();
                    values.put("group_name", groupName);
                    if (!TextUtils.isEmpty(groupDesc)) {
                        values.put("group_desc", groupDesc);
                    }
                    values.put("group_index", groupIndex);
                    // The id is parsed from the URI the insert returns, and the new group is then
                    // marked with sync state 1.
                    long insertedId = ContentUris
                            .parseId(resolver.insert(GroupsContract.CONTENT_URI, values));

                    updateSyncStateOfItem(context, insertedId, 1, true);
                    recordId = insertedId;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordId;

    }

    /**
     * 删除群组。
     * 
     * @param groupId
     *            要删除群组的id
     * @param context
     *            上下文环境
     */
    public static boolean deleteGroup(long groupId, Context context) {
        // Unlinks every card from the group and records the change for sync. Each card id under
        // groupUri/groupId gets a sync operation with state 3. A delete of all relationship rows
        // with this group_id is appended, and the whole list runs as one applyBatch on
        // ProviderConfig.authority. The group is then marked with state 2. A failed batch is
        // logged and returns false without that marking; otherwise the result is true.
        ContentResolver resolver = context.getContentResolver();
        Uri deleteitemsUri =
                ContentUris.withAppendedId(CardsContract.groupUri, groupId);
        Cursor c = resolver.query(
                deleteitemsUri,
                new String[] { "_id" },
                null, null, null);
        ArrayList<ContentProviderOperation> opList = null;
        if (c != null)
        {
            opList = new ArrayList<ContentProviderOperation>(c.getCount());
            while (c.moveToNext())
            {
                ContentProviderOperation item =
                        buildSyncOperation(context, c.getLong(0), 3, true);
                opList.add(item);
            }
            c.close();

        }
        // A null cursor or an empty group skips the batch: the relationship delete runs directly
        // and the group is marked with state 2.
        if (opList == null || opList.isEmpty())
        {
            resolver.delete(RelationshipContract.CONTENT_URI,
                    "group_id=" + groupId, null);
            updateSyncStateOfItem(context, groupId, 2,
                    true);
            return true;
        }

        ContentProviderOperation deleteOpt =
                ContentProviderOperation.newDelete(RelationshipContract.CONTENT_URI).withSelection(
                        "group_id=" + groupId, null).build();
        // The delete is added last, so the batch runs every card's sync operation before the links
        // are removed.
        opList.add(deleteOpt);
        try
        {
            resolver.applyBatch(ProviderConfig.authority, opList);
            updateSyncStateOfItem(context, groupId, 2,
                    true);

        } catch (Exception e)
        {
            CardUtils.logException("ProviderAdapter",
                    "delete group fail,error msg:" + e.getMessage(), e);
            return false;
        }

        return true;
    }

    public static boolean deleteContactImages(long contactId, Context context) {
        // Deletes the image files of the contact's content_mimetype 12 and 13 rows, reading each
        // file path from data2. The account folder is CardUtils.baseDir plus the Account_UID
        // preference plus a slash, with a fixed fallback name when no account is stored. Each
        // file's name is passed to the FileSyncAdapter for that folder, and the contact is then
        // marked with sync state 2. Only an exception makes the result false; a file that fails to
        // delete does not.
        boolean result = true;
        try
        {
            String accountId = PreferenceManager.getDefaultSharedPreferences(
                    context.getApplicationContext()).getString("Account_UID", "noaccount@default");

            String path = CardUtils.baseDir + accountId + "/";
            FileSyncAdapter fileSyncAdapter = FileSyncAdapter.getInstance(path, CardUtils.backupDir);
            Uri uri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);
            Cursor cur = context.getContentResolver().query(uri, new String[] { "data2",
                    "contact_id" }, "content_mimetype=12 OR content_mimetype=13",
                    null, null);
            if (cur != null)
            {
                while (cur.moveToNext())
                {
                    String filePath = cur.getString(0);
                    // Rows with an empty path are skipped.
                    if (!TextUtils.isEmpty(filePath))
                    {
                        File file = new File(filePath);
                        file.delete();
                        if (fileSyncAdapter != null)
                        {
                            fileSyncAdapter.removeLocalFile(path, file.getName());
                        }
                    }

                }
                cur.close();
            }
            updateSyncState(context, contactId, 2, true);
        } catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;

    }

    /**
     * Build the order by clause for the contact list
     * 
     * @param sortBy
     *            Sort the list by the specified field
     * @param sortTag
     *            1 for ascending, otherwise descending
     * @return order by string
     */
    public static String buildOrderBy(int sortBy, int sortTag) {
        // Maps sortBy to an ORDER BY clause wrapped in UPPER: 1 uses sort_name_pinyin, 2 uses
        // sort_comapny_pinyin and 0 uses created_date. sortTag 1 gives asc and any other value
        // gives desc. For example, (1, 1) yields ' UPPER(sort_name_pinyin) asc', including the
        // leading space. Any other sortBy returns null, which ContentResolver.query accepts as the
        // provider's default order.
        String orderBy = null;
        String sortFlagWord = sortTag == 1 ? "asc"
                : "desc";
        switch (sortBy)
        {
            case 1:
                orderBy =
                        " UPPER(sort_name_pinyin) " + sortFlagWord;
                break;
            case 2:
                orderBy =
                        " UPPER(sort_comapny_pinyin) " + sortFlagWord;

                break;
            case 0:
                orderBy =
                        " UPPER(created_date) " + sortFlagWord;
                break;
        }
        return orderBy;
    }

    /**
     * 创建搜索的搜索条件
     * 
     * @param searchKey
     *            搜索关键字
     * @return A selection string
     */
    public static String buildSearchSelection(String searchKey) {
        // Builds a LIKE filter on data1 that excludes content_mimetype 12 to 17. Single quotes are
        // doubled first, so the key ab'c gives (data1 LIKE '%ab''c%') AND (content_mimetype NOT
        // IN(12,13,15,14,17,16)). A null or empty key returns null, meaning no selection.
        String result = null;
        if (!TextUtils.isEmpty(searchKey)) {
            // 转义单引号，避免拼接出错误的 SQL
            result = "(data1 LIKE '%" + searchKey.replace("'", "''") + "%')"
                    + " AND ("
                    + "content_mimetype"
                    + " NOT IN(12,13,15,14,17,16))";
        }
        return result;
    }

    /**
     * 触发后台同步的Service
     * 
     * @param context
     *            The context
     */
    public static void startSyncService(Context context) {
        // Starts SyncService with an explicit intent that carries the
        // com.pelrofen.camcard_SYNC_AUTO action.
        Intent syncIntent = new Intent(context, SyncService.class);
        syncIntent.setAction("com.pelrofen.camcard_SYNC_AUTO");
        context.startService(syncIntent);
    }

    /**
     * These three wrappers forward unchanged to CamCardUtil. The states used in this class are 1
     * by createGroup; 2 by deleteGroup for the group and by deleteContactImages; and 3 by
     * updateGroup, updateContactName and deleteGroup's per-card operations.
     */
    public static ContentProviderOperation buildSyncOperation(Context context, long id, int state,
            boolean needSync) {
        return CamCardUtil.buildSyncOperation(context, id, state, needSync);
    }

    /**
     * static synchronized locks CardDataHelper.class, so calls through this wrapper run one at a
     * time. The other two wrappers take no lock.
     */
    public synchronized static void updateSyncState(Context context, long id, int state,
            boolean needSync) {
        CamCardUtil.updateSyncState(context, id, state, needSync);
    }

    public static void updateSyncStateOfItem(Context context, long id, int state,
            boolean needSync) {
        CamCardUtil.updateSyncStateOfItem(context, id, state, needSync);
    }

    public static Uri getSearchUri(Context context, String keyWord, long groupId) {
        // Chooses the URI for listing or searching cards from groupId and whether keyWord is
        // non-empty. groupId -1 means all cards and -2 means cards in no group; any other value is
        // a group id appended to the group or group-search URI. For -1, when a MyCards group
        // exists, its id is appended to the outside-group URI so those cards are left out. For
        // example, keyWord abc, groupId -1 and MyCards id 4 give searchOutsideGroupUri/4.
        // getMyCardId is queried on every call, even when groupId is not -1.
        boolean isSearch = !TextUtils.isEmpty(keyWord);
        long myCardId = CardDataHelper.getMyCardId(context.getContentResolver());
        Uri result = null;
        if (groupId == -1L) {
            // 全部
            if (isSearch) {
                // 搜索全部
                if (myCardId > 0) {
                    // 有我的名片，那么在全部名片的searchUri查找中，过滤掉我的名片
                    result = ContentUris.withAppendedId(CardSearchContract.searchOutsideGroupUri,
                            myCardId);
                } else {
                    result = CardSearchContract.CONTENT_URI;
                }
            } else {
                // 不搜索全部
                if (myCardId > 0) {
                    // 有我的名片，那么在全部名片的uri中，过滤掉我的名片
                    result = ContentUris.withAppendedId(CardsContract.outsideGroupUri, myCardId);
                } else {
                    result = CardsContract.CONTENT_URI;
                }
            }
        } else if (groupId == -2L) {
            // 其它名片
            if (isSearch) {
                // 搜索其他名片
                result = CardSearchContract.searchNoGroupUri;
            } else {
                // 不搜索其他名片
                result = CardsContract.notInGroupUri;
            }
        } else {
            if (isSearch) {
                // 在自定义组中搜索
                result = ContentUris.withAppendedId(CardSearchContract.searchGroupUri, groupId);
            } else {
                // 在自定义组查找
                result = ContentUris.withAppendedId(CardsContract.groupUri,
                        groupId);
            }
        }
        return result;
    }
}
