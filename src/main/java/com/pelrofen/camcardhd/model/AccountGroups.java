/*
 * Holds one contacts account together with its selectable groups, and turns collected contact
 * fields into insert operations. The constructor reads the label and icon from the authenticator.
 * It then loads groups either from the app's own card provider (type "CamCard") or from the system
 * contacts groups, and checks the groups whose ids are stored in default shared preferences.
 * Callers later persist the checks with saveSelectedGroups or remove them with clearSavedGroups.
 * For export, addEntry queues ContactEntry items and buildOperations converts them into Data
 * inserts; seenKeys is shared by checkAndMarkKey and the three builders so that each mime type and
 * type pair is used once, and clearEntries resets both between contacts.
 */
package com.pelrofen.camcardhd.model;

import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.GroupsCountContract;
import com.pelrofen.camcardhd.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AccountGroups implements Serializable {
    /**
     * ContactEntry items queued by addEntry, consumed by buildOperations and emptied by
     * clearEntries.
     */
    private ArrayList entries = new ArrayList();
    private String accountName;
    private String accountType;
    /**
     * Account-level selection flag, set from saved preferences in the constructor and raised by
     * hasSelectedGroup.
     */
    private boolean checked;
    private String displayName;
    private Drawable icon;
    private CharSequence label;
    /**
     * AccountEntry list built in the constructor and not empty once construction finishes: the
     * local path always starts with the ungrouped entry, and the other path adds a placeholder
     * when nothing is found.
     */
    private List groups;
    /**
     * Keys are a mime type string with a type number appended; a present key means that pair is
     * already taken for the current contact.
     */
    private HashMap seenKeys = new HashMap();
    private Resources resources;

    /**
     * Uses the account name as the display name too.
     */
    public AccountGroups(Context ctx, String accountName, AuthenticatorDescription description) {
        this(ctx, accountName, accountName, description);
    }

    public AccountGroups(Context ctx, String accountName, String displayName, AuthenticatorDescription description) {
        this.resources = ctx.getResources();
        this.accountName = accountName;
        this.displayName = displayName;
        // Without a description, accountType, label and icon stay null.
        if (description != null) {
            this.accountType = description.type;
            String packageName = description.packageName;
            PackageManager pm = ctx.getPackageManager();
            // A zero resource id means the authenticator supplied none, so an empty label or the
            // platform default app icon is used instead.
            if (description.labelId != 0) {
                this.label = pm.getText(packageName, description.labelId, null);
            } else {
                this.label = "";
            }
            if (description.iconId != 0) {
                this.icon = pm.getDrawable(packageName, description.iconId, null);
            } else {
                this.icon = ctx.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
        }
        // Groups must be loaded before applySavedGroups, which reads this.groups to fall back on
        // the first group's id.
        if ("CamCard".equals(this.accountType)) {
            this.groups = loadLocalGroups(ctx);
        } else {
            this.groups = loadGroups(ctx);
        }
        applySavedGroups(ctx, this.accountName, this.accountType, this.groups);
    }

    /**
     * True only when this account's name and type are both non-null and equal to the other
     * account's; a null other returns false.
     */
    public boolean isSameAccount(AccountGroups another) {
        boolean z = true;
        if (another == null || this.accountName == null || !this.accountName.equals(another.getAccountName()) || this.accountType == null) {
            return false;
        }
        if (!this.accountType.equals(another.getAccountType())) {
            z = false;
        }
        return z;
    }

    /**
     * Linear search by exact name that returns the first match, or null when nothing matches or
     * the list is unset.
     */
    public AccountEntry findGroup(String title) {
        if (this.groups == null) {
            return null;
        }
        for (AccountEntry group : (List<AccountEntry>) this.groups) {
            if (group.name != null && group.name.equals(title)) {
                return group;
            }
        }
        return null;
    }

    public List<AccountEntry> getGroups() {
        return this.groups;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public CharSequence getLabel() {
        return this.label;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String toString() {
        return this.displayName;
    }

    /**
     * Builds the list for the app's own account: a leading entry with id -1 counting the cards in
     * no group, then one entry per group from the counting provider. Those groups are ordered by
     * group_view_index, and rows whose sync_group_id is "MyCards" are left out. The projection
     * order fixes the column indexes 0, 1 and 2 read below.
     */
    private ArrayList loadLocalGroups(Context ctx) {
        ArrayList groups = new ArrayList();
        ContentResolver resolver = ctx.getContentResolver();
        int count = 0;
        // If the count query gives no cursor or no row, the ungrouped count stays 0.
        Cursor c = resolver.query(CardsContract.notInGroupUri, new String[]{"count(_id)"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }
        groups.add(new AccountEntry(-1, ctx.getString(R.string.ungrouped_label), count));
        c = resolver.query(GroupsCountContract.CONTENT_URI, new String[]{"_id", "group_name", "COUNT"}, "sync_group_id<>?", new String[]{"MyCards"}, "group_view_index ASC ");
        if (c != null) {
            while (c.moveToNext()) {
                groups.add(new AccountEntry(c.getLong(0), c.getString(1), c.getInt(2)));
            }
            c.close();
        }
        return groups;
    }

    /**
     * Scans visible, non-deleted contact groups and returns the account type of the last row whose
     * account name is present and contains no "@". Returns null when no row qualifies or the query
     * gives no cursor.
     */
    private String findLocalAccountType(Context ctx) {
        Cursor c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{"_id", "account_name", "account_type"}, "deleted = 0 AND group_visible = 1", null, null);
        if (c != null) {
            String type = null;
            while (c.moveToNext()) {
                String name = c.getString(1);
                String t = c.getString(2);
                // groups of accounts without a name or with an e-mail name are skipped
                if (name != null && !name.contains("@")) {
                    type = t;
                }
            }
            c.close();
            return type;
        }
        return null;
    }

    private ArrayList loadGroups(Context ctx) {
        ArrayList accounts = new ArrayList();
        String[] projection = new String[]{"_id", "title", "system_id", "account_type"};
        Cursor c = null;
        // The local account matches groups of type DeviceOnly or of the type found by
        // findLocalAccountType; any other account matches on its exact name and type.
        // String.valueOf turns a null argument into the text "null".
        if (getAccountType().equals("local")) {
            c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, new StringBuilder("deleted = 0 ").append(" AND ").append("group_visible").append(" = 1 AND ").append("account_type").append(" IN ('DeviceOnly', ?)").toString(), new String[]{String.valueOf(findLocalAccountType(ctx))}, null);
        } else {
            c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, new StringBuilder("deleted = 0 ").append(" AND ").append("group_visible").append(" = 1 AND ").append("account_name").append(" = ? AND ").append("account_type").append(" = ?").toString(), new String[]{String.valueOf(getAccountName()), String.valueOf(getAccountType())}, null);
        }
        if (c != null) {
            while (c.moveToNext()) {
                String name = c.getString(1);
                // Frequent Contacts is dropped. The system Family, Friends and Coworkers groups
                // and any title containing Favorite_ get localized names, and other titles,
                // including null, pass through unchanged.
                if (name != null) {
                    if (name.equals("Frequent Contacts")) {
                        continue;
                    } else if (name.equals("System Group: Family")) {
                        name = ctx.getString(R.string.group_family);
                    } else if (name.equals("System Group: Friends")) {
                        name = ctx.getString(R.string.friends_category);
                    } else if (name.equals("System Group: Coworkers")) {
                        name = ctx.getString(R.string.group_coworkers);
                    } else if (name.contains("Favorite_")) {
                        name = ctx.getString(R.string.group_favorites);
                    }
                }
                // Counts are not queried on this path, so every entry carries 0.
                accounts.add(new AccountEntry(c.getLong(0), name, 0));
            }
            c.close();
        }
        // With no groups, a single id -1 entry stands for all contacts, so callers always get at
        // least one entry.
        if (accounts.size() < 1) {
            accounts.add(new AccountEntry(-1, ctx.getResources().getString(R.string.display_all_contacts), 0));
        }
        return accounts;
    }

    /**
     * Reads the comma-separated selection saved for this account. Returns null for "CamCard"
     * accounts, when neither the account key nor a matching default-group setting exists, and when
     * the resolved string is empty.
     */
    private long[] loadSavedGroupIds(Context ctx, String accountName, String accountType) {
        long[] grpIds = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!"CamCard".equals(accountType)) {
            String groupIdStr = null;
            // Types for which "local".endsWith holds, such as "local", use the fixed key "local";
            // others use name_type. If no key is stored but setting_default_account names this
            // account, setting_default_group is read instead.
            if ("local".endsWith(accountType)) {
                groupIdStr = settings.getString("local", null);
                if (groupIdStr == null && settings.getString("setting_default_account", "").equals(ctx.getString(R.string.local_account))) {
                    groupIdStr = settings.getString("setting_default_group", "");
                }
            } else {
                groupIdStr = settings.getString(new StringBuilder(String.valueOf(accountName)).append("_").append(accountType).toString(), null);
                if (groupIdStr == null && settings.getString("setting_default_account", "").equals(accountName)) {
                    groupIdStr = settings.getString("setting_default_group", "");
                }
            }
            if (groupIdStr != null) {
                String lastSavedGroupIds;
                // An empty string with nothing saved under the account key means the
                // default-account fallback gave nothing, so the first group's id is used, or -1
                // when there are no groups. Example: no saved key, an empty default group and a
                // first group with id 5 give [5].
                if (hasSavedGroups(ctx, accountName, accountType) || !groupIdStr.equals("")) {
                    lastSavedGroupIds = groupIdStr;
                } else if (this.groups == null || this.groups.size() <= 0) {
                    lastSavedGroupIds = "-1";
                } else {
                    lastSavedGroupIds = new StringBuilder(String.valueOf(((AccountEntry) this.groups.get(0)).id)).toString();
                }
                // An empty string saved under the account key yields null here, while "3,7" yields
                // [3, 7]. A piece that is not a number makes Long.parseLong throw
                // NumberFormatException.
                if (lastSavedGroupIds.length() > 0) {
                    String[] ids = lastSavedGroupIds.split(",");
                    if (ids != null) {
                        grpIds = new long[ids.length];
                        for (int i = 0; i < grpIds.length; i++) {
                            grpIds[i] = Long.parseLong(ids[i]);
                        }
                    }
                    return grpIds;
                }
            }
        }
        return null;
    }

    /**
     * Checks every group whose id appears in the saved ids, then marks the account selected even
     * if no id matched. With no ids, the account is selected only if its preference key exists;
     * for example, a saved empty selection selects the account with no group checked.
     */
    private void applySavedGroups(Context ctx, String accountName, String accountType, List accGroups) {
        long[] groupIds = loadSavedGroupIds(ctx, accountName, accountType);
        if (groupIds != null) {
            if (accGroups != null && accGroups.size() > 0) {
                for (AccountEntry accGrp : (List<AccountEntry>) accGroups) {
                    long[] savedIds = groupIds;
                    int i = 0;
                    int count = groupIds.length;
                    while (i < count) {
                        if (savedIds[i] == accGrp.getId()) {
                            accGrp.setChecked(true);
                            break;
                        } else {
                            i++;
                        }
                    }
                }
                setSelected(true);
            }
        } else {
            setSelected(hasSavedGroups(ctx, accountName, accountType));
        }
    }

    /**
     * Uses the same key rules as loadSavedGroupIds and saveSelectedGroups, and is always false for
     * "CamCard" accounts.
     */
    private boolean hasSavedGroups(Context ctx, String accountName, String accountType) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!"CamCard".equals(accountType)) {
            String key = accountName + "_" + accountType;
            if ("local".endsWith(accountType)) {
                key = "local";
            }
            return settings.contains(key);
        }
        return false;
    }

    /**
     * Writes the ids of checked groups, comma-joined, under the account's key; for example,
     * checked ids 3 and 7 store "3,7" and none checked stores "". Nothing is written for "CamCard"
     * accounts or for a null or empty group list.
     */
    public void saveSelectedGroups(Context ctx) {
        String accountName = getAccountName();
        String accountType = getAccountType();
        List accGroups = getGroups();
        if (accGroups != null && accGroups.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator it = accGroups.iterator();
            while (it.hasNext()) {
                AccountEntry accGrp = (AccountEntry) it.next();
                if (accGrp.isChecked()) {
                    sb.append(accGrp.getId()).append(",");
                }
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (!"CamCard".equals(accountType)) {
                String key = accountName + "_" + accountType;
                if ("local".endsWith(accountType)) {
                    key = "local";
                }
                String ss = "";
                if (sb.length() > 0) {
                    // Drops the trailing comma left by the loop.
                    ss = sb.toString().substring(0, sb.length() - 1);
                }
                // commit writes synchronously, so an AccountGroups built afterwards reads the new
                // value.
                settings.edit().putString(key, ss).commit();
            }
        }
    }

    /**
     * Removes the account's key, so hasSavedGroups becomes false and loading falls back to the
     * default-group settings.
     */
    public void clearSavedGroups(Context ctx) {
        String accountName = getAccountName();
        String accountType = getAccountType();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!"CamCard".equals(accountType)) {
            String key = accountName + "_" + accountType;
            if ("local".endsWith(accountType)) {
                key = "local";
            }
            settings.edit().remove(key).commit();
        }
    }

    /**
     * Raises the selection flag when any group is checked but never clears it, and returns whether
     * one is checked.
     */
    public boolean hasSelectedGroup() {
        Iterator it = getGroups().iterator();
        while (it.hasNext()) {
            if (((AccountEntry) it.next()).isChecked()) {
                setSelected(true);
                return true;
            }
        }
        return false;
    }

    public boolean isSelected() {
        return this.checked;
    }

    public void setSelected(boolean val) {
        this.checked = val;
    }

    /**
     * Compares against one fixed account type string; false when the type is null.
     */
    public boolean isExchangeAccount() {
        return this.accountType != null && "com.android.exchange".equals(this.accountType);
    }

    /**
     * Reports whether mimeType plus defType was already taken and reserves it if not; the type
     * argument is not used. Only when the map is empty does it first pre-reserve the phone mime
     * type with 7 and with 13, so a call with the phone mime type and defType 7 returns true.
     */
    public boolean checkAndMarkKey(String mimeType, int type, int defType) {
        boolean z = false;
        if (this.seenKeys.isEmpty()) {
            this.seenKeys.put("vnd.android.cursor.item/phone_v27", Integer.valueOf(7));
            this.seenKeys.put("vnd.android.cursor.item/phone_v213", Integer.valueOf(13));
        }
        if (this.seenKeys.containsKey(new StringBuilder(String.valueOf(mimeType)).append(defType).toString())) {
            z = true;
        } else {
            this.seenKeys.put(new StringBuilder(String.valueOf(mimeType)).append(defType).toString(), Integer.valueOf(defType));
        }
        return z;
    }

    /**
     * Call this between contacts so that type slots and queued entries start fresh.
     */
    public void clearEntries() {
        this.seenKeys.clear();
        this.entries.clear();
    }

    /**
     * A non-zero labelType replaces the entry's label with the name from CardUtils.getLabelName;
     * that label is what appears in overflow text.
     */
    public void addEntry(ContactEntry entry) {
        if (entry.labelType != 0) {
            entry.label = CardUtils.getLabelName(this.resources, entry.type, entry.labelType);
        }
        this.entries.add(entry);
    }

    /**
     * Returns null when there are no entries. Otherwise it returns one insert builder per phone
     * (type 2), address (type 3) or email (type 5) entry that still finds a free type slot, and
     * skips other types. Entries without a slot are appended to sb as text lines instead. Type 3
     * entries must be AddressEntry instances or the cast throws.
     */
    public ArrayList buildOperations(StringBuilder sb) {
        if (this.entries.size() <= 0) {
            return null;
        }
        ContentProviderOperation.Builder builder;
        ArrayList operationList = new ArrayList();
        int ind = 0;
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            ContactEntry entry = (ContactEntry) it.next();
            ind++;
            switch (entry.type) {
                case 2:
                    builder = buildPhoneOperation(entry, ind, sb);
                    if (builder != null) {
                        operationList.add(builder);
                        break;
                    }
                    break;
                case 3:
                    builder = buildAddressOperation((AddressEntry) entry, ind, sb);
                    if (builder != null) {
                        operationList.add(builder);
                        break;
                    }
                    break;
                case 5:
                    builder = buildEmailOperation(entry, ind, sb);
                    if (builder != null) {
                        operationList.add(builder);
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        return operationList;
    }

    private ContentProviderOperation.Builder buildPhoneOperation(ContactEntry entry, int ind, StringBuilder sb) {
        // The back reference fills raw_contact_id from the result at index 0 of the batch, so the
        // caller must place the raw contact insert first.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference("raw_contact_id", 0);
        int[] priorities = new int[]{1, 2, 3, 4, 5, 6, 9, 10, 20, 14, 19};
        int mimeType = 0;
        int type = 0;
        String mimeType2 = "vnd.android.cursor.item/phone_v2";
        builder.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
        int[] candidates = priorities;
        int len = priorities.length;
        // Takes the first type in priority order whose mime plus type key is unused, and reserves
        // it. Example: the first phone gets 1, the second gets 2, and a twelfth finds all 11
        // taken.
        for (int idx = 0; idx < len; idx++) {
            type = candidates[idx];
            if (!this.seenKeys.containsKey(new StringBuilder(String.valueOf(mimeType2)).append(type).toString())) {
                mimeType = type;
                this.seenKeys.put(new StringBuilder(String.valueOf(mimeType2)).append(type).toString(), Integer.valueOf(mimeType));
                break;
            }
        }
        // With no free type, the builder is discarded and the number is kept in sb as a "label:
        // data" line.
        if (mimeType != 0) {
            builder.withValue("data1", entry.data);
            builder.withValue("data2", Integer.valueOf(mimeType));
        } else {
            builder = null;
            sb.append(entry.label + ": " + entry.data).append("\n");
        }
        return builder;
    }

    private ContentProviderOperation.Builder buildEmailOperation(ContactEntry entry, int ind, StringBuilder sb) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference("raw_contact_id", 0);
        // There are four email slots, so a fifth email of one contact goes to sb.
        int[] priorities = new int[]{1, 2, 3, 4};
        int mimeType = 0;
        int type = 0;
        String mimeType2 = "vnd.android.cursor.item/email_v2";
        builder.withValue("mimetype", "vnd.android.cursor.item/email_v2");
        int[] candidates = priorities;
        int len = priorities.length;
        for (int idx = 0; idx < len; idx++) {
            type = candidates[idx];
            if (!this.seenKeys.containsKey(new StringBuilder(String.valueOf(mimeType2)).append(type).toString())) {
                mimeType = type;
                this.seenKeys.put(new StringBuilder(String.valueOf(mimeType2)).append(type).toString(), Integer.valueOf(mimeType));
                break;
            }
        }
        if (mimeType != 0) {
            builder.withValue("data1", entry.data);
            builder.withValue("data2", Integer.valueOf(mimeType));
        } else {
            builder = null;
            sb.append(entry.label + ": " + entry.data).append("\n");
        }
        return builder;
    }

    private ContentProviderOperation.Builder buildAddressOperation(AddressEntry entry, int ind, StringBuilder sb) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference("raw_contact_id", 0);
        // There are three address slots; a fourth address is written to sb as its parts joined by
        // spaces.
        int[] priorities = new int[]{1, 2, 3};
        int mimeType = 0;
        int type = 0;
        String mimeType2 = "vnd.android.cursor.item/postal-address_v2";
        builder.withValue("mimetype", "vnd.android.cursor.item/postal-address_v2");
        int[] candidates = priorities;
        int len = priorities.length;
        for (int idx = 0; idx < len; idx++) {
            type = candidates[idx];
            if (!this.seenKeys.containsKey(new StringBuilder(String.valueOf(mimeType2)).append(type).toString())) {
                mimeType = type;
                this.seenKeys.put(new StringBuilder(String.valueOf(mimeType2)).append(type).toString(), Integer.valueOf(mimeType));
                break;
            }
        }
        if (mimeType != 0) {
            // Null or blank parts are omitted rather than written as empty values.
            if (entry.street != null && entry.street.trim().length() > 0) {
                builder.withValue("data4", entry.street);
            }
            if (entry.country != null && entry.country.trim().length() > 0) {
                builder.withValue("data10", entry.country);
            }
            if (entry.postcode != null && entry.postcode.trim().length() > 0) {
                builder.withValue("data9", entry.postcode);
            }
            if (entry.city != null && entry.city.trim().length() > 0) {
                builder.withValue("data7", entry.city);
            }
            if (entry.province != null && entry.province.trim().length() > 0) {
                builder.withValue("data8", entry.province);
            }
            builder.withValue("data2", Integer.valueOf(mimeType));
        } else {
            builder = null;
            sb.append(CardUtils.emptyIfNull(entry.street) + " " + CardUtils.emptyIfNull(entry.city) + " " + CardUtils.emptyIfNull(entry.province) + " " + CardUtils.emptyIfNull(entry.country) + " " + CardUtils.emptyIfNull(entry.postcode)).append("\n");
        }
        return builder;
    }
}
