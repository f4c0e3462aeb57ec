/*
 * Dialog that lets the user pick contact accounts and their groups from an expandable list with
 * one top-level row per account. The arguments set the mode, whether the always-show checkbox
 * appears, and which group ids start selected; onCreate reads them before onCreateDialog builds
 * the view. buildView takes previously checked accounts from an optional ExpandableItems source.
 * populateAccounts then rebuilds the list through collectAccounts and copies the earlier checks
 * onto matching new entries. collectAccounts returns a local account, each device account whose
 * type passes the resource lists and has a contacts sync adapter, and optionally the card-holder
 * account.
 */
package com.pelrofen.camcardhd.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooseAccountsDialogFragment extends DialogFragment
{
    ExpandableListView accountList;
    /**
     * AccountGroups objects in display order; set only by populateAccounts.
     */
    ArrayList accountGroups;
    ExpandableListAdapter accountAdapter;
    /**
     * Group ids to preselect in the card-holder account. It is null when none were passed, because
     * newInstance does not store an empty array.
     */
    private long[] selectedIds;
    /**
     * Value 1 lists device accounts plus the card-holder account, and value 2 lists device
     * accounts only. buildView fills accountGroups only for these two values.
     */
    int accountMode;
    /**
     * Optional. When it is unset, buildView passes null as the previous selection.
     */
    ExpandableItems accountSource;
    boolean isBeforeSave = false;
    private boolean showSetting = true;

    public static ChooseAccountsDialogFragment newInstance(int accountMode,
            boolean showSetting,
            boolean isBeforeSave, long[] seletedId) {
        ChooseAccountsDialogFragment f = new ChooseAccountsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("choose_account_mode", accountMode);
        args.putBoolean("show_setting", showSetting);
        args.putBoolean("is_before_save", isBeforeSave);
        if (seletedId != null && seletedId.length > 0)
            args.putLongArray("seleted_ids", seletedId);
        f.setArguments(args);
        return f;
    }

    public void loadArguments()
    {
        Bundle args = getArguments();
        if (args != null)
        {
            // Defaults apply only to missing keys. With no arguments at all, the field
            // initializers stay in effect and accountMode stays 0.
            accountMode = args.getInt("choose_account_mode", 1);
            showSetting = args.getBoolean("show_setting", true);
            isBeforeSave = args.getBoolean("is_before_save", false);
            selectedIds = args.getLongArray("seleted_ids");
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    public void setAccountSource(ExpandableItems source)
    {
        accountSource = source;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = buildView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 3);
        builder.setTitle(R.string.choose_sv_account_group);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok,
                new AccountConfirmListener(this));


        builder.setNegativeButton(android.R.string.cancel,
                new AccountCancelListener(this));
        return builder.create();
    }

    private View buildView()
    {
        View view = View.inflate(getActivity(), R.layout.choose_account_group, null);
        accountList = (ExpandableListView) view.findViewById(R.id.choose_account_expand_list);
        CheckBox autoShow = (CheckBox) view.findViewById(R.id.show_choose_account);
        SharedPreferences prefs;
        // The checkbox is hidden when showSetting is false. Otherwise it starts from the stored
        // preference, which defaults to true.
        if (autoShow != null) {
            if (!showSetting) {
                autoShow.setVisibility(View.GONE);
            } else {
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean isAlways = prefs.getBoolean("setting_always_show_choose_account", true);
                autoShow.setChecked(isAlways);
                autoShow.setOnCheckedChangeListener(new AlwaysShowChangeListener(this));
            }
        }


        // Accounts checked earlier come from the optional source; null means there is no previous
        // selection.
        ArrayList systemAccounts = accountSource == null ? null : accountSource
                .checkLoggedIn();
        if (accountMode == 1)
        {
            populateAccounts(getActivity(), systemAccounts, true, true);
        } else if (accountMode == 2)
        {
            populateAccounts(getActivity(), systemAccounts, false, true);
        }

        GroupCheckClickListener checkListener = new GroupCheckClickListener(this
        );
        accountAdapter = new AccountListAdapter(this,
                accountGroups, checkListener);
        accountList.setAdapter(accountAdapter);
        // With a single account, its group list is opened right away.
        if (accountGroups.size() == 1)
        {
            accountList.expandGroup(0);
        }
        accountList.setGroupIndicator(null);
        accountList.setOnChildClickListener(new ChildClickListener(this));
        return view;
    }

    /**
     * Rebuilds accountGroups from collectAccounts and carries over checked entries from
     * oldAccounts, matching the account first and then the group name. In mode 1 with no old list,
     * a fresh card-holder account serves as the old list: entries whose ids are in selectedIds are
     * selected, and if none matched, the entry with id -1 is selected instead. The context
     * parameter is used only for that card-holder account, while collection uses getActivity().
     */
    void populateAccounts(Context context, ArrayList oldAccounts, boolean addCamCard, boolean addSystemAccounts)
    {
        ArrayList newGroups = collectAccounts(getActivity(), addCamCard, addSystemAccounts);
        if (accountMode == 1 && oldAccounts == null)
        {
            oldAccounts = new ArrayList();
            AuthenticatorDescription authDesc = new AuthenticatorDescription(
                    "CamCard",
                    context.getPackageName(),
                    R.string.card_holder_describe,
                    R.drawable.icon, 0, 0);
            AccountGroups holderGroup = new AccountGroups(
                    context.getApplicationContext(),
                    context.getString(R.string.card_holder_describe), authDesc);
            AccountEntry defaultEntry = null;
            List<AccountEntry> holderEntries = holderGroup.getGroups();
            boolean needCheck = false;
            for (AccountEntry groupEntry : holderEntries)
            {
                if (selectedIds != null && selectedIds.length > 0)
                {
                    for (long groupId : selectedIds) {
                        if (groupId == groupEntry.getId()) {
                            groupEntry.setSelected(true);
                            needCheck = true;
                            break;
                        }
                    }
                }
                // The entry with id -1 is kept as the fallback selection, used only when no id
                // from selectedIds matched.
                if (-1 == groupEntry.getId())
                {
                    defaultEntry = groupEntry;
                }
            }
            if (!needCheck && defaultEntry != null)
            {
                defaultEntry.setSelected(true);
            }
            oldAccounts.add(holderGroup);
        }
        if (oldAccounts != null) {
            for (Object oldObj : oldAccounts)
            {
                AccountGroups oldAccount = (AccountGroups) oldObj;
                List<AccountEntry> entries = oldAccount.getGroups();
                for (AccountEntry entry : entries)
                {
                    // Only checked entries carry over. An old account with no matching new group
                    // is dropped without notice.
                    if (entry.isChecked())
                    {
                        int newIndex = 0;
                        for (; newIndex < newGroups.size(); ++newIndex)
                        {
                            AccountGroups group = (AccountGroups)newGroups.get(newIndex);
                            if (group.isSameAccount(oldAccount))
                            {
                                // The inner loop stops at the first new account that isSameAccount
                                // reports as the same, and the group is looked up there by the old
                                // entry's name.
                                group.findGroup(entry.getName()).setSelected(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
        accountGroups = newGroups;
    }


    // 获取手机上所有系统已支持同步账户类型
    private static ArrayList getSyncAccountTypes(AuthenticatorDescription[] authenticators)
    {
        ArrayList accountTypes = new ArrayList();
        final SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType type : types)
        {
            CardUtils.logInfo(TAG, "sync account type:" + type);
            // Only sync adapters for the contacts authority count. A type is kept only when a
            // device authenticator has the same type, which also guarantees that findAuthenticator
            // finds it later.
            if (!ContactsContract.AUTHORITY.equals(type.authority))
            {
                continue;
            }
            final String systemAccountType = type.accountType;
            AuthenticatorDescription match = null;
            for (AuthenticatorDescription desc : authenticators)
            {
                if (systemAccountType.equals(desc.type))
                {
                    match = desc;
                    break;
                }
            }
            if (match != null)
            {
                CardUtils.logInfo(TAG, "add sync type:" + systemAccountType);
                accountTypes.add(systemAccountType);
            }
        }
        return accountTypes;
    }

    /**
     * Builds the candidate account groups in display order. With needSync, a local placeholder
     * comes first, followed by device accounts that pass the resource list and support contacts
     * sync. The card-holder account is appended last when addCamCard is true. Local accounts start
     * selected only on the first run, and the first-run preference is cleared afterwards.
     */
    public static ArrayList collectAccounts(Context context, boolean addCamCard, boolean needSync)
    {
        ArrayList oldGroups = new ArrayList();
        if (needSync)
        {
            List accountsList = Arrays.asList(context.getResources()
                    .getStringArray(R.array.account_allow));
            boolean accountTypeAllowList = false;
            // A non-empty account_allow list acts as an allow list; otherwise account_avoid acts
            // as a block list. The empty checks below therefore matter only for the block list,
            // where an empty list lets every type through.
            if (accountsList.isEmpty())
            {
                accountsList = Arrays.asList(context.getResources()
                        .getStringArray(R.array.account_avoid));
                accountTypeAllowList = false;
            } else {
                accountTypeAllowList = true;
            }
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            boolean firstDetect = prefs.getBoolean("setting_first_show_account", true);

            AuthenticatorDescription auth = new AuthenticatorDescription("local",
                    context.getPackageName(),
                    R.string.local_account, 0, 0, 0);
            AccountGroups localAccount = new AccountGroups(
                    context.getApplicationContext(), context.getString(R.string.local_account), auth);
            // On the first run the placeholder is preselected, and so is its group when it has
            // exactly one.
            if (firstDetect) {
                // first detect, set the local account as default
                localAccount.setSelected(true);
                if (localAccount.getGroups().size() == 1)
                {
                    final AccountEntry groupEntry = (AccountEntry) localAccount.getGroups().get(0);
                    groupEntry.setSelected(true);
                }
            }
            oldGroups.add(localAccount);
            AccountManager accountManager =  (AccountManager)
                (context).getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = accountManager.getAccounts();
            AuthenticatorDescription[] arrayOfAuthenticatorDescription =
                    AccountManager.get(context).getAuthenticatorTypes();
            final ArrayList accountTypesOnPhone =
			getSyncAccountTypes(arrayOfAuthenticatorDescription);
            // True while the placeholder local account is still at index 0.
            boolean placeholderPresent = true;
            for (int i = 0; i < accounts.length; i++)
            {
                final String type = accounts[i].type;
                CardUtils.logInfo(TAG, "getAccountsInfo accounts[i].name=" + accounts[i].name
                        + " systemAccountType=" + type);
                boolean sync;
                if (accountTypeAllowList)
                {
                    if (accountsList.isEmpty() ||
                            accountsList.contains(type)) {
                        sync = true;
                    } else {
                        sync = false;
                    }
                } else {
                    if (accountsList.isEmpty() ||
                            !accountsList.contains(type)) {
                        sync = true;
                    } else {
                        sync = false;
                    }
                }
                // 如果该类型不是同步账户，则不展示该类型为备选账户
                if (sync && accountTypesOnPhone != null)
                {
                    // For example, a type that passes the resource lists but has no contacts sync
                    // adapter is still skipped.
                    if (!accountTypesOnPhone.contains(type))
                        sync = false;
                }
                if (sync) {
                    // The first device account of this type removes the placeholder, and each
                    // account of this type is appended at the end of the list rather than at index
                    // 0.
                    if ("com.local.contacts".equals(type)) {
                        if (placeholderPresent) {
                            oldGroups.remove(0);
                            placeholderPresent = false;
                        }
                        auth = findAuthenticator(type, arrayOfAuthenticatorDescription);
                        localAccount = new AccountGroups(context, accounts[i].name, auth);
                        oldGroups.add(localAccount);
                        if (firstDetect) {
                            localAccount.setSelected(true);
                            if (localAccount.getGroups().size() == 1)
                            {
                                final AccountEntry groupEntry = (AccountEntry) localAccount.getGroups().get(0);
                                groupEntry.setSelected(true);
                            }
                        }
                    } else
                    {
                        // Any RuntimeException while building a group is printed, and that account
                        // is skipped.
                        try {
                            auth = findAuthenticator(type, arrayOfAuthenticatorDescription);
                            AccountGroups group = new AccountGroups(
                                    context, accounts[i].name, auth);
                            oldGroups.add(group);
                        } catch(RuntimeException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            }
            // Written even when no device account was found, so later calls read false and skip
            // the first-run preselection.
            prefs.edit().putBoolean("setting_first_show_account", false).commit();
        }

        String type = "CamCard";
        // The card-holder account comes after any device accounts, or stands alone when needSync
        // is false.
        if (addCamCard)
        {
            
            AuthenticatorDescription auth = new AuthenticatorDescription(type,
                    context.getPackageName(),
                    R.string.card_holder_describe, R.drawable.icon, 0, 0);
            AccountGroups holderAccount = new AccountGroups(
                    context.getApplicationContext(),
                    context.getString(R.string.card_holder_describe), auth);
            oldGroups.add(holderAccount);
        }
        return oldGroups;
    }

    /**
     * Returns the first authenticator whose type equals the account type and throws when none
     * matches. The non-local branch of collectAccounts catches this exception.
     */
    private static AuthenticatorDescription findAuthenticator(final String systemAccountType,
            final AuthenticatorDescription[] arrayOfAuthenticatorDescription)
    {
        AuthenticatorDescription auth = null;
        for (int j = 0; j < arrayOfAuthenticatorDescription.length; j++)
        {
            if (arrayOfAuthenticatorDescription[j].type.equals(systemAccountType)) {
                auth = arrayOfAuthenticatorDescription[j];
                break;
            }
        }
        if (auth == null) {
            throw new RuntimeException("Unable to find matching authenticator");
        }
        return auth;
    }


    private static final String TAG = "ChooseAccountsDialogFragment";
}
