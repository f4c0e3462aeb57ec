/*
 * Runs the login form for an existing account. It validates the typed email and password and
 * starts a LoginTask, whose listener callbacks drive what happens next. doLogin keeps the
 * credentials in fields because onRemoteLoginSucceeded reads them back later, so doLogin must run
 * first. saveAccount then records the account in the app's content provider and default
 * preferences. It also hands unassigned local groups, cards, image paths and files over to that
 * account and starts MessageService. Separately, the email box switches between a list of known
 * addresses and domain suggestions while the user types.
 */
package com.pelrofen.tsapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.LauncherActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.crypto.AesCrypt;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.EmailSuggestUtils;
import com.pelrofen.camcardhd.model.LoginListener;
import com.pelrofen.camcardhd.model.LoginTask;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.sync.SyncService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HDLoginAccountFragment extends Fragment implements TextWatcher, View.OnClickListener, LoginListener {

    EditText pwdEdit;

    AutoCompleteTextView emailEdit;
    /**
     * Known addresses built in initEmailSuggestions; stays null when none were found, which
     * afterTextChanged checks before restoring them.
     */
    private String[] accountEmails;
    private View rootView;
    /**
     * True while the email adapter holds accountEmails; false after afterTextChanged has swapped
     * in domain suggestions.
     */
    private boolean suggestionsEnabled = true;
    private Activity activity;
    /**
     * Filled by doLogin and read back in onRemoteLoginSucceeded once the asynchronous login
     * reports success.
     */
    private String email;
    private String password;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so inflation, prefill and listener binding
        // happen once per fragment instance even if onCreateView runs again.
        if (rootView == null) {
            rootView = (View) inflater.inflate(R.layout.login_account, null);
            TextView tvFindPassword = (TextView) rootView.findViewById(R.id.find_pwd_btn);
            // The empty-href anchor only gives the label link styling; the click itself goes to
            // onClick.
            tvFindPassword.setText(Html.fromHtml("<a href=\"\">"+getString(R.string.find_pwd_btn)+"</a>"));
            tvFindPassword.setOnClickListener(this);
            rootView.findViewById(R.id.login_btn).setOnClickListener(this);
            // initEmailSuggestions is what assigns emailEdit, so it must run before emailEdit is
            // used below.
            initEmailSuggestions(); 
            pwdEdit = (EditText) rootView.findViewById(R.id.login_pwd);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // "Account" holds the email that saveAccount last wrote, so a returning user sees it
            // prefilled with the cursor at the end.
            String account = preferences.getString("Account", null);
            if(account != null) {
                emailEdit.setText(account);
                emailEdit.setSelection(account.length());
            }
            Bundle args = getArguments();
            String action = args == null ? null : args.getString("ACTION");
            // On a relogin request the email cannot be changed, and the notification posted under
            // the R.string.app_name id is cancelled.
            if ("com.pelrofen.camcard.RELOGIN".equals(action)) {
                emailEdit.setEnabled(false);
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(R.string.app_name);
            }
            // The watcher is attached after the prefill, so setText above does not run
            // afterTextChanged.
            emailEdit.addTextChangedListener(this);
            
            bindEditorActions();
        }
        return rootView;
    }
    
    private void bindEditorActions() {
        TextView.OnEditorActionListener nextFocusListener = new HDLoginNextFocusListener(this);
        emailEdit.setOnEditorActionListener(nextFocusListener);
        TextView.OnEditorActionListener submitListener = new HDLoginSubmitListener(this);
        pwdEdit.setOnEditorActionListener(submitListener);
    }

    private void initEmailSuggestions() {
        emailEdit = (AutoCompleteTextView) rootView.findViewById(R.id.login_email);
        ArrayList<String> emailsList = CardUtils.getAccountEmails(activity);
        ContentResolver resolver = activity.getContentResolver();
        Cursor accountCursor = resolver.query(AccountsContract.CONTENT_URI, new String[] { "account_name" }, null, null, null);
        if (accountCursor != null) {
            while(accountCursor.moveToNext()) {
                String email = accountCursor.getString(0);
                if(!emailsList.contains(email)) {
                    emailsList.add(email);
                }
            }
            accountCursor.close();
        }
        
        if (emailsList != null && emailsList.size() > 0) {
            int size = emailsList.size();
            accountEmails = new String[size];
            for (int i = 0; i < size; i++) {
                accountEmails[i] = emailsList.get(i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_dropdown_item_1line, accountEmails);
            emailEdit.setAdapter(adapter);
            emailEdit.setOnItemClickListener(new CursorToEndListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.login_btn:
                doLogin();
                // Logged after doLogin returns, whether or not validation passed.
                ActionLogger.logAction(1136);
                break;
            case R.id.find_pwd_btn:
                // The find-password screen replaces this one only when the host layout has a
                // fragment_stub container; otherwise the click does nothing.
                if(getActivity().findViewById(R.id.fragment_stub) != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    FindPasswordFragment findPwd = new FindPasswordFragment();
                    
                    Bundle args = buildEmailArguments();
                    if(args != null) {
                        findPwd.setArguments(args);
                    }
                    transaction.replace(R.id.fragment_stub, findPwd);
                    transaction.commit();
                }

                break;
        }
    }

    /**
     * Returns null for an empty or all-whitespace email, so FindPasswordFragment then gets no
     * arguments; otherwise it returns the trimmed email under "argument.email".
     */
    private Bundle buildEmailArguments() {
        Bundle args = null;
        String email = emailEdit.getText().toString().trim();
        if(email.length() > 0) {
            args = new Bundle();
            args.putString("argument.email", email);
        }
        return args;
    }

    /**
     * The email is taken untrimmed here, unlike buildEmailArguments. Email format is checked
     * before password, so at most one toast shows. A valid pair starts the LoginTask
     * asynchronously, and its outcome arrives through the LoginListener methods of this fragment.
     */
    final void doLogin() {
        CardUtils.hideSoftInput(this.activity);
        email = emailEdit.getText().toString();
        password = pwdEdit.getText().toString();
        
        if (!CardUtils.isValidEmail(email)) {
            Toast.makeText(this.activity, R.string.email_format_wrong, Toast.LENGTH_LONG).show();
        } else if (!CardUtils.isValidPassword(password)) {
            Toast.makeText(this.activity, R.string.pwd_format_wrong, Toast.LENGTH_LONG).show();
        } else {
            LoginTask task = new LoginTask(this.activity, false, true);
            task.setListener(this);
            task.execute(email, password);
        }
    }

    /**
     * Called from onRemoteLoginSucceeded with the server uid (accountId) and the typed email and
     * password. It works through several steps in order: it retires a previous syncing account,
     * reconciles an email whose uid changed, then updates or inserts the accounts row. For a new
     * row it also adopts unassigned data. Finally it points the preferences and the on-disk folder
     * at the account.
     */
    private void saveAccount(String accountId, String email, String password) {
        try {
            password = AesCrypt.encrypt(email, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long accountRowId = -1;
        long oldAccountRowId = -1;
        ContentResolver resolver = this.activity.getContentResolver();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        final String oldAccountName = preferences.getString("Account", null);
        oldAccountRowId = preferences.getLong("Account_ID", -1L);
        String oldAccountUid = preferences.getString("Account_UID", null);
        boolean needSync = preferences.getBoolean("KEY_SYNC", false);
        // Applies only when sync was on and a different uid was saved: for example, saved uid "u1"
        // and new "u2" mark the old row account_state 2 and turn KEY_SYNC off.
        if (needSync && oldAccountRowId > 0 && !accountId.equals(oldAccountUid)) {
            ContentValues values = new ContentValues();
            values.put("account_state", 2);
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, oldAccountRowId);
            this.activity.getContentResolver().update(uri, values, null, null);
            // stop syncing the previous account
            preferences.edit().putBoolean("KEY_SYNC", false).commit();
        }
        // A row for this email carrying another uid means the email now maps to a new server
        // account. Cards and groups tagged with the new uid get sync_state 1, and the .stat file
        // in that uid's folder is deleted. The FileSyncAdapter is released first when the email is
        // the one saved in preferences. Only the first matching row is examined.
        Cursor cursor = resolver.query(AccountsContract.CONTENT_URI, null, "account_name=?",
                new String[] {
                    email
                }, null);
        if (cursor != null && cursor.moveToNext()) {
            String oldAccountUuid = cursor.getString(cursor.getColumnIndex("account_uid"));
            if (!accountId.equals(oldAccountUuid)) {
                ContentValues values = new ContentValues();
                values.put("sync_state", 1);
                resolver.update(CardsContract.CONTENT_URI, values, "sync_account_id=?",
                        new String[] {
                            accountId
                        });
                values.clear();
                values.put("sync_state", 1);
                resolver.update(GroupsContract.CONTENT_URI, values, "sync_account_id=?",
                        new String[] {
                            accountId
                        });
                File statFile = new File(CardUtils.baseDir + accountId + "/" + ".stat");
                if(statFile.exists()) {
                    if(email.equals(oldAccountName)) {
                        FileSyncAdapter adapter = FileSyncAdapter.getInstance(CardUtils.baseDir+accountId, "MyCards");
                        if(adapter != null) {
                            adapter.release();
                        }
                    }
                    statFile.delete();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // These values describe this account as the active row (account_state 1); they are reused
        // by the relogin and insert branches.
        ContentValues values = new ContentValues();
        values.put("account_name", email);
        values.put("account_pwd", password);
        values.put("account_uid", accountId);
        values.put("account_state", 1);
        // The row found by uid picks the branch. State 1 refreshes only the password and returns
        // early. State 0 or 2 rewrites the whole row. Any other state leaves the row as it is but
        // continues. No row at all leads to an insert.
        cursor = resolver.query(AccountsContract.CONTENT_URI, new String[] { "_id",
                "account_state" }, "account_uid=?", new String[] { accountId }, null);
        int accountStatus = -1;
        if (cursor != null) {
            if(cursor.moveToNext()) {
                accountRowId = cursor.getLong(0);
                accountStatus = cursor.getInt(1);
            }
            cursor.close();
        }
        
        long defaultGroupId = -1l;
        if (accountRowId > -1) {
            switch (accountStatus) {
                // Already active: preferences and the stored password are refreshed. The early
                // return skips folder moves, card migration and starting MessageService.
                case 1:
                    preferences.edit().putString("Account", email)
                            .putLong("Account_ID", accountRowId)
                            .putString("Account_UID", accountId).putString("Password", password)
                            .putBoolean("KEY_SYNC", true).commit();
                    ContentValues v = new ContentValues();
                    v.put("account_pwd", password);
                    Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountRowId);
                    resolver.update(uri, v, null, null);
                    CardUtils.logInfo("LoginAccountActivity", " update password ");
                    return;
                case 0:
                case 2:
                    Uri uri2 = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountRowId);
                    int result = resolver.update(uri2, values, null, null);
                    CardUtils.logInfo("LoginAccountActivity", "relogin account " + uri2 + "\t" + result);
                    break;
                default:
                    break;
            }
        } else {
            // A new row inherits the default my-card id from settings when one is set; its time
            // falls back to now if no time was saved.
            long mycardId =preferences.getLong("setting_my_card_default_id", -1);
            if(mycardId > 0) {
                values.put("def_mycard", mycardId);
                long defMycardTime = preferences.getLong("setting_my_card_default_time", System.currentTimeMillis());
                values.put("def_mcard_time", defMycardTime);
            }
            
            Uri uri = resolver.insert(AccountsContract.CONTENT_URI, values);
            accountRowId = ContentUris.parseId(uri);
            CardUtils.logInfo("LoginAccountActivity", "insert account " + uri);
            
            // create default mycards group 
            values.clear();
            // Groups with sync_account_id -1 belong to no account and are handed to the new row.
            // The MyCards group is then looked up under that row and created only if missing, so
            // defaultGroupId ends up positive on this branch.
            values.put("sync_account_id", accountRowId);
            resolver.update(GroupsContract.CONTENT_URI, values, "sync_account_id=-1", null);
            Cursor groupCursor = resolver.query(GroupsContract.CONTENT_URI, new String[]{"_id"}, 
                    "sync_gid='MyCards' AND sync_account_id="+accountRowId,null, null);
            if(groupCursor != null) {
                if(groupCursor.moveToNext()) {
                    defaultGroupId = groupCursor.getLong(0);
                }
                groupCursor.close();
            }
            if(defaultGroupId < 0) {
                values.clear();
                values.put("group_name", "MyCards");
                values.put("group_desc", "My Cards");
                values.put("sync_gid", "MyCards");
                values.put("sync_state", 1);
                values.put("sync_timestamp", System.currentTimeMillis());
                values.put("is_visible", -1);
                values.put("sync_account_id", accountRowId);
                defaultGroupId = ContentUris.parseId(resolver.insert(GroupsContract.CONTENT_URI, values));
            }
            
            // For unassigned contacts, data rows of content_mimetype 12 or 13 have
            // "noaccount@default" in data2 replaced by the uid. For example,
            // ".../noaccount@default/a.jpg" becomes ".../<uid>/a.jpg". Any non-null data2 is
            // queued for update even when nothing was replaced.
            Cursor contactCursor = resolver.query(ContactsDataContract.CONTENT_URI,
                    new String[] { "_id", "data2" },
                    "contact_id in ( SELECT _ID from contacts WHERE sync_account_id=-1) AND content_mimetype IN(12,13)",
                    null, null);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            if (contactCursor != null) {
                while (contactCursor.moveToNext()) {
                    long rowId = contactCursor.getLong(0);
                    String data = contactCursor.getString(1);
                    boolean needUpdate = false;
                    if (data != null) {
                        data = data.replace("noaccount@default", accountId);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris
                                .withAppendedId(ContactsDataContract.CONTENT_URI, rowId));
                        builder.withValue("data2", data);
                        operations.add(builder.build());
                    }
                }
                contactCursor.close();
            }

            // A failed batch is only printed; the method goes on to reassign cards and files.
            try {
                this.activity.getContentResolver().applyBatch(ProviderConfig.authority, operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            // move local contacts to the new account
            values.clear();
            values.put("sync_account_id", accountRowId);
            // Cards are moved to the new row only after their image paths were rewritten above.
            resolver.update(CardsContract.CONTENT_URI, values, "sync_account_id=-1", null);
        }
        // Preferences are not yet rewritten at this point, so Account_ID still names the
        // previously saved row; that row is set to account_state 0.
        oldAccountRowId = preferences.getLong("Account_ID", -1);
        if (oldAccountRowId != -1) {
            values.clear();
            values.put("account_state", 0);
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, oldAccountRowId);
            int result = resolver.update(uri, values, null, null);
            CardUtils.logInfo("LoginAccountActivity", "update account " + uri + "\t" + result);
        }

        // Must come after the read above, since it overwrites Account_ID with the new row.
        preferences.edit().putString("Account", email).putLong("Account_ID", accountRowId)
                .putString("Account_UID", accountId).putString("Password", password)
                .putBoolean("KEY_SYNC", true).commit();
        // The shared "noaccount@default" folder goes to the account's folder. If the target does
        // not exist, the whole folder is renamed and a .nomedia file is added. If the target
        // exists, visible files are moved one by one and registered with FileSyncAdapter, and
        // hidden files are deleted. With no source folder, an empty target is created with
        // .nomedia.
        String accountPath = CardUtils.baseDir + accountId;
        File destFile = new File(accountPath);
        File sourceFile = new File(CardUtils.baseDir + "noaccount@default");
        if (sourceFile.exists()) {
            if (!destFile.exists()) {
                sourceFile.renameTo(destFile);
                File noMediaFile = new File(destFile, ".nomedia");
                if (!noMediaFile.exists()) {
                    try {
                        noMediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                File[] imageFiles = sourceFile.listFiles();
                if (imageFiles != null) {
                    FileSyncAdapter adapter = FileSyncAdapter.getInstance(destFile.getAbsolutePath(), CardUtils.tmpDir);
                    for (File f : imageFiles) {
                        if (!f.isHidden()) {
                            f.renameTo(new File(destFile, f.getName()));
                            if(adapter != null) {
                                adapter.addLocalFile(email, f.getName());
                            }
                        } else {
                            f.delete();
                        }
                    }
                }
            }
        } else if (!destFile.exists()) {
            destFile.mkdirs();
            File file = new File(destFile, ".nomedia");
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // defaultGroupId is set only on the insert branch, so card migration runs only for a newly
        // added account row.
        if(defaultGroupId > 0) {
            migrateLocalCards(resolver, defaultGroupId, accountRowId, accountId);
        }
        Intent i = new Intent(this.activity, MessageService.class);
        this.activity.startService(i);
    }
    
    /**
     * Selects cards whose sync_account_id equals the email field captured in doLogin, not a row
     * id, and images under baseDir plus that email. Each card is moved to the account row and
     * linked to the group, and its matching images are relocated. Afterwards the email folder is
     * emptied and removed.
     */
    void migrateLocalCards(ContentResolver resolver, long groupRowId, long accountRowId, String accountId) {
        Cursor cursor = resolver.query(CardsContract.CONTENT_URI, new String[]{"_id"}, 
                "sync_account_id=?", new String[]{email}, null);
        ContentValues values = new ContentValues();
        File dir = new File(CardUtils.baseDir + email);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                
                // update account id 
                values.clear();
                values.put("sync_account_id", accountRowId);
                resolver.update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, rowId), values, null, null);
                
                // insert a relationShip to default group
                values.clear();
                values.put("group_id", groupRowId);
                values.put("contact_id", rowId);
                resolver.insert(RelationshipContract.CONTENT_URI, values);
                
                // migrate card images
                String destDir = CardUtils.baseDir + accountId;
                FileSyncAdapter adapter = FileSyncAdapter.getInstance(destDir, CardUtils.tmpDir);
                // The folder is listed again for every card, so files moved for earlier cards are
                // no longer seen.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String imageName = file.getName();
                        // Only .jpg files are considered as card images.
                        if(!imageName.endsWith(".jpg")) {
                            continue;
                        }
                        // find the card's image data
                        Cursor dataCursor = resolver.query(ContentUris.withAppendedId(
                                ContactsDataContract.personUri, rowId), new String[] {
                                "_id", "data2"
                        }, "content_mimetype=12 OR content_mimetype=13", null, null);
                        if (dataCursor != null) {
                            while (dataCursor.moveToNext()) {
                                long dataId = dataCursor.getLong(0);
                                String data = dataCursor.getString(1);
                                // A file belongs to this card when its name appears in one of the
                                // card's mimetype 12 or 13 data2 values. The file is moved into
                                // the uid folder and data2 is rewritten to the new path.
                                if (data != null && data.contains(imageName)) {
                                    file.renameTo(new File(destDir + "/" + imageName));
                                    if (adapter != null)
                                        adapter.addLocalFile(CardUtils.tmpDir, imageName);
                                    // update contacts_data
                                    values.clear();
                                    values.put("data2", destDir + "/" + imageName);
                                    resolver.update(ContentUris.withAppendedId(
                                            ContactsDataContract.CONTENT_URI, dataId), values, null, null);
                                }
                            }
                            dataCursor.close();
                        }
                    }
                }
                
                CardDataHelper.updateSyncState(activity, rowId, 1, true);
            }
            cursor.close();
                    
            // delete old dir
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Swaps adapters by the position of "@". Text ending in "@" loads domain suggestions built
     * from that text and clears the flag. Text containing "@" elsewhere leaves the adapter as it
     * is. Text without "@" restores accountEmails once, if they exist. For example, "bob" to
     * "bob@" shows domain suggestions, and deleting back to "bob" brings the known addresses back.
     * Empty text changes nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String value = emailEdit.getText().toString();
        if (value != null) {
            int len = value.length();
            if (len > 0) {
                if (value.contains("@")) {
                    if ("@".equals(value.subSequence(len - 1, len))) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line,
                                EmailSuggestUtils.getSuggestions(value));
                        emailEdit.setAdapter(adapter);
                        suggestionsEnabled = false;
                    }
                } else if (!suggestionsEnabled && accountEmails != null) {
                    ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity,
                            android.R.layout.simple_dropdown_item_1line, accountEmails);
                    emailEdit.setAdapter(adapter3);
                    suggestionsEnabled = true;
                }
            }
        }
    }

    @Override
    public void onLocalAccountFound() {
    }

    @Override
    public void onRemoteLoginSucceeded() {
        // The uid comes from EurekaClient's config, and the email and password come from doLogin.
        // The fragment's ACTION argument then decides whether a manual sync starts or the
        // password-change screen opens.
        saveAccount(EurekaClient.getConfig().getAccountId(), this.email, this.password);
        
        Bundle args = getArguments();
        String action = args == null ? null : args.getString("ACTION");
        if ("com.pelrofen.camcard.LOGIN_SYNC".equals(action)) {
            Intent intent = new Intent(activity, SyncService.class);
            intent.setAction("com.pelrofen.camcard_SYNC_MANUNAL");
            activity.startService(intent);
        } else if("com.pelrofen.camcard.LOGIN_CHANGE_PWD".equals(action)) {
            activity.startActivity(new Intent(activity, ChangePasswordActivity.class));
        }
    }


    @Override
    public void onLoginComplete() {
        // The host gets RESULT_OK either way. When its intent action is "login_action" it simply
        // finishes; otherwise LauncherActivity picks the next screen.
        activity.setResult(Activity.RESULT_OK);
        if (!"login_action".equals(activity.getIntent().getAction())) {
            LauncherActivity.openMainOrSettings(activity);
        } else {
            activity.finish();
        }
    }

    @Override
    public void onLoginFailed() {
    }

    @Override
    public void onLoginError(int errCode, String detail) {
    }
    
}
