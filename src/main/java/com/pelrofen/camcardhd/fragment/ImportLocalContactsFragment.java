/*
 * Shows the device's contacts in a dialog, lets the user pick some, and copies each picked contact
 * into the app's own card provider. onStart queries the platform contacts into a cursor adapter,
 * and row clicks plus the check-all image keep the picked contact ids in selectedIds.
 * importContacts walks those ids and imports them one at a time. For each contact it first writes
 * a card row and cached photo, then converts every data row into a batched provider insert while
 * filling a VCardEntry, and finally renders a card image from that entry. The VCardEntry and the
 * template chosen by loadCardModels are shared fields, so contacts must be imported in sequence
 * and loadCardModels must succeed first or no card image is saved.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.cardrender.CardRenderer;
import com.pelrofen.template.Template;
import com.pelrofen.camcard.provider.UuidGenerator;
import com.pelrofen.image.cache.BitmapCache;
import com.pelrofen.image.cache.ImageLoadCallback;
import com.pelrofen.vcard.VCardEntry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the click listener for the check-all image only; list row clicks go through
 * itemClickListener instead.
 */
public class ImportLocalContactsFragment extends DialogFragment implements View.OnClickListener
{
    private TextView countText;
    private ListView listView;
    private int contactCount;
    /**
     * Rebuilt by importContact for each contact and then read by saveContactPhoto to render that
     * contact's card; two imports running at once would overwrite each other's entry.
     */
    private VCardEntry vCardEntry;
    /**
     * Set through setGroupId; addToGroup skips the values -1 and -2, while the default of 0 is not
     * skipped.
     */
    private long groupId;
    /**
     * Raw list of Template objects from loadCardModels; it stays null if that method is never
     * called or fails to open the asset, and saveContactPhoto then renders nothing.
     */
    private List cardModels;
    /**
     * Position in cardModels of the template used for rendering; loadCardModels keeps it inside
     * the list's bounds.
     */
    private int modelIndex = 0;
    Context context;
    /**
     * Created lazily by ensureImageCache and released in onDestroy.
     */
    BitmapCache imageCache;
    private AdapterView.OnItemClickListener itemClickListener = new ContactItemClickListener(this);
    ImageLoadCallback cacheListener = new ContactImageLoader(this);
    ImageView checkAllView;
    /**
     * Raw list of Long contact ids, matching the adapter's item ids; it is the selection that the
     * count text and the check-all toggle work from.
     */
    ArrayList selectedIds = new ArrayList();
    
    public void setGroupId(long l)
    {
        groupId = l;
    }
    
    /**
     * Creates the cache at most once, and only after onAttach has set context; the return value
     * tells callers whether a cache is available.
     */
    final boolean ensureImageCache()
    {
        if(imageCache == null && context != null)
        {
            imageCache = new BitmapCache(0x7d000);
        }
        return imageCache != null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Every resolver and resource call in this class goes through this field, so those methods
        // need the fragment to be attached.
        context = activity;
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        // The style is set before the base onCreate so that it is in place when the dialog is
        // built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Light_Dialog_NoTitleBar);
        super.onCreate(bundle);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        // The positive button hands off to ImportConfirmListener and the negative one to
        // ImportCancelListener, both holding this fragment.
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder((Activity) context);
        builder.setPositiveButton(R.string.import_contact_btn,new ImportConfirmListener(this));
        builder.setNegativeButton(R.string.button_discard, new ImportCancelListener(this));
        View view = createView();
        builder.setView(view);
        return builder.create();
    }
    
    public View createView()
    {
        View view = View.inflate(context, R.layout.import_contacts,null);
        checkAllView = (ImageView)view.findViewById(R.id.import_check_all); 
        checkAllView.setOnClickListener(this);
        countText = (TextView)view.findViewById(R.id.importTextView);
        listView = (ListView)view.findViewById(R.id.importListView);
        // The adapter starts with no cursor; loadContacts swaps in the contacts cursor on each
        // start.
        ContactCursorAdapter contactcursoradapter = new ContactCursorAdapter(this, context, R.layout.import_contact_list_item, null, new String[]{
            "display_name"
        }, new int[] {
            R.id.nameTextView
        });
        listView.setAdapter(contactcursoradapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setVerticalScrollBarEnabled(false);
        return view;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // The contact list is queried again on every start because onStop drops the adapter's
        // cursor.
        loadContacts();
    }
    
    @Override
    public void onStop()
    {
        // After the base stop, the adapter's cursor is replaced with null, which closes the old
        // one; onStart loads a fresh cursor.
        super.onStop();
        ((ContactCursorAdapter)listView.getAdapter()).changeCursor(null);
    }
    
    @Override
    public void onDestroy()
    {
        if(imageCache != null)
        {
            // Frees the cache created by ensureImageCache before the fragment goes away.
            imageCache.release();
        }
        super.onDestroy();
    }
    
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
        case R.id.import_check_all:
                // Toggles the selection: if every row was picked, all are cleared and the image
                // becomes all_pick; otherwise all rows are picked and the image becomes
                // all_pick_cancel.
                boolean flag = isAllSelected();
                selectAll(!flag);
                checkAllView.setImageResource(flag ? R.drawable.all_pick : R.drawable.all_pick_cancel);
            break;

        }
    }
    
    /**
     * Counts the selection as "all" purely by size, so an empty list with nothing picked counts as
     * all selected (0 == 0).
     */
    final boolean isAllSelected()
    {
        boolean flag;
        int i;
        int j;
        if(listView.getAdapter() != null)
            i = listView.getAdapter().getCount();
        else
            i = 0;
        if(selectedIds == null)
            j = 0;
        else
            j = selectedIds.size();
        // Example: with 12 rows and 12 ids picked this returns true; with 12 rows and 11 ids it
        // returns false.
        if(j == i)
            flag = true;
        else
            flag = false;
        return flag;
    }
    
    /**
     * With false, clears the selection; with true, adds the item id of every adapter row that is
     * not already present, so repeated calls leave no duplicates.
     */
    private void selectAll(boolean flag)
    {
        if(!flag)
        {
            if(selectedIds != null)
                selectedIds.clear();
        } else
        {
            ListAdapter adapter = listView.getAdapter();
            if(adapter != null)
            {
                int i = adapter.getCount();
                for(int j = 0; j < i; j++)
                {
                    if(selectedIds == null)
                        selectedIds = new ArrayList();
                    // The adapter's item id is the contact _id from the cursor, the same value
                    // importContacts later receives.
                    long l = adapter.getItemId(j);
                    if(flag && !selectedIds.contains(Long.valueOf(l)))
                        selectedIds.add(Long.valueOf(l));
                }

            }
        }
        // Redraws the visible rows so their check marks follow the new selection, then refreshes
        // the count label.
        listView.invalidateViews();
        updateCountText(true);
    }
    
    /**
     * Queries only _id and display_name of every contact; with no cursor or no rows, it closes
     * what was returned and shows a toast instead of filling the list.
     */
    private void loadContacts()
    {
        String as[] = {
            "_id", "display_name"
        };
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, as, null, null, null);
        CardUtils.logDebug("ImportLocalContactsFragment",(new StringBuilder("cursor=")).append(cursor).append(",cursor.count=").append(cursor != null ? ((Object) (cursor.getCount())) : "0").toString());
        // moveToFirst is used to check that there is at least one row; the adapter takes ownership
        // of the cursor and closes it on the next changeCursor.
        if(cursor != null && cursor.moveToFirst())
        {
            ((ContactCursorAdapter)listView.getAdapter()).changeCursor(cursor);
            contactCount = cursor.getCount();
        } else
        {
            if(cursor != null)
                cursor.close();
            Toast.makeText(context, context.getString(R.string.no_phone_contact),Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Does nothing when flag is false or the view is not built. Example: with 3 ids picked the
     * label reads the select_import_contacts text followed by " (3)"; with none it shows the text
     * alone.
     */
    void updateCountText(boolean flag)
    {
        if(countText != null && flag)
            if(selectedIds != null && !selectedIds.isEmpty())
            {
                int i = selectedIds.size();
                countText.setText((new StringBuilder()).append(getString(R.string.select_import_contacts)).append(" (").append(i).append(")").toString());
            } else
            {
                countText.setText(getString(R.string.select_import_contacts));
            }
    }
    
    /**
     * Loads the card templates from the card.zip asset and points modelIndex at the template whose
     * id is stored under setting_card_model_id, or at 0 if there is no stored id or no match.
     */
    final void loadCardModels()
    {
        try
        {
            CardRenderer.load(null, context.getAssets().open("card.zip"));
            cardModels = CardRenderer.getTemplates();
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String s = sharedpreferences.getString("setting_card_model_id", null);
            modelIndex = 0;
            if(s != null)
            {
                // The loop stops on the first matching id; when nothing matches it runs to
                // cardModels.size(). Example: with 4 templates and a match on the third,
                // modelIndex ends at 2; with no match it ends at 4 and is reset below.
                for(Iterator iterator = cardModels.iterator(); iterator.hasNext(); modelIndex++)
                    if(((Template)iterator.next()).getId().equals(s))
                        break;

                if(modelIndex >= cardModels.size())
                    modelIndex = 0;
            }
        }
        catch(IOException ioexception)
        {
            // On a read failure cardModels may stay null, so saveContactPhoto will skip rendering.
            ioexception.printStackTrace();
        }
    }
    
    /**
     * Imports the given Long contact ids in list order and reports the 1-based count finished to
     * the task after each one. The toast for an empty list is posted through runOnUiThread, so
     * this method can be called from a worker thread.
     */
    final void importContacts(ArrayList arraylist, ImportTask importtask)
    {
        if(arraylist != null && arraylist.size() > 0)
        {
            int i = arraylist.size();
            int j = 0;
 
            do
            {
                if(j >= i)
                    break;
                long l = ((Long)arraylist.get(j)).longValue();
                CardUtils.logInfo("ImportLocalContactsFragment","importSelectedContacts contactId=" + l);
                importContact(l);
                importtask.reportProgress(j + 1);
                j++;
            } while(true);
            // The sync service is started once after the whole batch, not once per contact.
            CardDataHelper.startSyncService(context.getApplicationContext());
        } else
        {
            ((Activity)context).runOnUiThread(new ShowNoContactsToast(this));
        }
    }
    
    /**
     * Reads every platform data row of one contact, creates the card row first so the data inserts
     * have a cardId to point at, and then maps each known mimetype onto an insert into
     * ContactsDataContract with a local content_mimetype code. All inserts are applied in one
     * batch, and only when that batch succeeds is the card image rendered and saved.
     */
    private void importContact(long contactId)
    {
        Cursor cursor;
        try
        {
            // A failed query returns before any card row is written, so that contact is skipped.
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,null,"contact_id="+contactId,null,null);
            if(cursor == null)
                return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            CardUtils.logException("ImportLocalContactsFragment", "savePhoneContact2CardHolder()", exception);
            return;
        }
        // A contact with no data rows gets no card at all.
        if(cursor.getCount() < 1)
        {
            cursor.close();
        } else {
            CardUtils.logInfo("ImportLocalContactsFragment","data count :" + cursor.getCount());
            // saveCardRecord returns -1 when the insert yields no uri; in that case the rest of
            // this import is skipped.
            long cardId = saveCardRecord(contactId);
            if(cardId > 0L) {
            	addToGroup(cardId);
            	long l3 = System.currentTimeMillis();
            	ArrayList arraylist = new ArrayList();
            	int mimeIndex = cursor.getColumnIndex("mimetype");
            	int data1Index = cursor.getColumnIndex("data1");
            	int data2Index = cursor.getColumnIndex("data2");
            	int data3Index = cursor.getColumnIndex("data3");
            	// Fallback names for the display name: slot 0 is the last nickname row seen, slot
            	// 1 the last email, and slot 2 the last phone.
            	String nicknames[] = new String[3];
            	// Name parts in platform StructuredName order: 0 prefix, 1 given, 2 middle, 3
            	// family, 4 suffix, 5 display name.
            	String nameAry[] = new String[6];
            	if(vCardEntry != null)
                vCardEntry = null;
            	// A new entry for each contact, so no phones, emails or names carry over from the
            	// previous contact.
            	vCardEntry = new VCardEntry();
            	Resources resources = context.getResources();
            	// Becomes true at the first organization row, so only that row sets the company
            	// sort key and is marked primary.
            	boolean flag = false;
            	while(cursor.moveToNext()) {
            		String mime = cursor.getString(mimeIndex);
            		// data2 is the platform's type code and data3 its custom label; both are
            		// reinterpreted per mimetype below.
            		int type = cursor.getInt(data2Index);
            		String typeLabel = cursor.getString(data3Index);
            		String data1 = cursor.getString(data1Index);
            		// Rows with an empty data1 produce neither an insert nor an entry field.
            		if(!TextUtils.isEmpty(data1)) {
            			// Colon, semicolon, tab, CR, LF, pipe and double quote are stripped from
            			// custom labels before they are stored or put in the entry.
            			if(typeLabel != null)
                        typeLabel = typeLabel.replaceAll("(:|;|\t|\r|\n|\\|\")", "");
            			ContentProviderOperation.Builder operBuilder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
            			operBuilder.withValue("contact_id", Long.valueOf(cardId));
            			// A type of 0 stays 0 and keeps its label in data3 only when a label
            			// exists; otherwise it becomes 1.
            			if(type == 0)
                        if(TextUtils.isEmpty(typeLabel)) {
                        	type = 1;
                        } else {
                        	type = 0;
                        	operBuilder.withValue("data3", typeLabel);
                        }
            			if(((String) (mime)).equals("vnd.android.cursor.item/phone_v2")) {
            				// resolveLabelIndex checks the type against the label list for local
            				// code 2 and falls back to 0 or 1 when it is past the end.
            				int dataType = resolveLabelIndex(typeLabel, type, 2, resources, operBuilder);
            				nicknames[2] = data1;
            				operBuilder.withValue("content_mimetype", Integer.valueOf(2));
            				operBuilder.withValue("data2", Integer.valueOf(dataType));
            				operBuilder.withValue("data1", data1);
            				vCardEntry.addPhone(dataType, data1, typeLabel, false);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/email_v2")) {
            				int dataType = resolveLabelIndex(typeLabel, type, 5, resources, operBuilder);
            				nicknames[1] = data1;
            				operBuilder.withValue("content_mimetype", Integer.valueOf(5));
            				operBuilder.withValue("data2", Integer.valueOf(dataType));
            				operBuilder.withValue("data1", data1);
            				vCardEntry.addEmail(dataType, data1, typeLabel, false);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/im")) {
            				operBuilder.withValue("content_mimetype", Integer.valueOf(6));
                            // For IM rows the platform stores the protocol in data5 and the custom
                            // protocol name in data6; the protocol is passed through
                            // toOneBasedIndex and the custom name is copied to both data3 and
                            // data5.
                            int imp = cursor.getInt(cursor.getColumnIndex("data5"));
                            int imType = CardUtils.toOneBasedIndex(imp);
                            operBuilder.withValue("data2", Integer.valueOf(imType));
                            operBuilder.withValue("data1", data1);
                            String involve = cursor.getString(cursor.getColumnIndex("data6"));
                            operBuilder.withValue("data3", involve);
                            operBuilder.withValue("data5", involve);
                            vCardEntry.addIm(imType, typeLabel, ((int) (0)), data1, false);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/note")) {
            				operBuilder.withValue("content_mimetype", Integer.valueOf(8));
                            operBuilder.withValue("data1", data1);
                            vCardEntry.addNote(data1);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/nickname")) {
            				operBuilder.withValue("content_mimetype", Integer.valueOf(9));
                            operBuilder.withValue("data1", data1);
                            nicknames[0] = data1;
                            vCardEntry.addNickName(data1);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/website")) {
            				int dataType = resolveLabelIndex(typeLabel, type, 7, resources, operBuilder);
            				operBuilder.withValue("content_mimetype", Integer.valueOf(7));
            				operBuilder.withValue("data2", Integer.valueOf(dataType));
            				operBuilder.withValue("data1", data1);
            				vCardEntry.addWebSite(dataType, typeLabel, data1);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/contact_event")) {
                            // Dates that normalizeDate cannot parse skip the row entirely via
                            // continue, so no insert is added for it.
                            data1 = normalizeDate(data1);
                            if(data1 == null)
                            {
                            	continue;
                            }
                            int dataType = resolveLabelIndex(typeLabel, type, 11, resources, operBuilder);
            				operBuilder.withValue("content_mimetype", Integer.valueOf(11));
            				operBuilder.withValue("data2", Integer.valueOf(dataType));
            				operBuilder.withValue("data1", data1);
            				vCardEntry.addWebSite(dataType, typeLabel, data1);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/organization")) {
            				int dataType = resolveLabelIndex(typeLabel, type, 4, resources, operBuilder);
            				String company = cursor.getString(cursor.getColumnIndex("data1"));
                            String title = cursor.getString(cursor.getColumnIndex("data5"));
                            String dept = cursor.getString(cursor.getColumnIndex("data4"));
                            operBuilder.withValue("content_mimetype", Integer.valueOf(4));
                            operBuilder.withValue("data2", Integer.valueOf(dataType));
                            operBuilder.withValue("data6", company);
                            operBuilder.withValue("data5", title);
                            operBuilder.withValue("data4", dept);
                            // The stored data1 joins company, title and dept with spaces. Example:
                            // "Acme", null, "R&D" gives "Acme R&D"; with a null company it begins
                            // with a space.
                            String displayName = "";
                            if(company != null)
                            displayName = company;
                            if(title != null)
                            displayName = (new StringBuilder()).append(displayName).append(" ").append(title).toString();
                            if(dept != null)
                            displayName = (new StringBuilder()).append(displayName).append(" ").append(dept).toString();
                            operBuilder.withValue("data1", displayName);
                            vCardEntry.addNewOrganization(4, typeLabel, company, title, dept, "", false);
                            // The card's company sort key is written straight to the card row,
                            // outside the batch, so it is set even if the batch later fails.
                            if(company != null && company.trim().length() > 0 && !flag)
                            {
                            	ContentValues values = new ContentValues();
                            	String pinyin = CardUtils.toPinyin(company);
                            	values.put("sort_comapny_pinyin", pinyin);
                            	context.getContentResolver().update(CardsContract.CONTENT_URI, values, (new StringBuilder("_id = ")).append(cardId).toString(), null);
                            }
                            // only the first organization is marked as primary
                            if(!flag)
                            {
                            	operBuilder.withValue("is_primary", Boolean.valueOf(true));
                            	flag = true;
                            }
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/postal-address_v2")) {
            				int dataType = resolveLabelIndex(typeLabel, type, 3, resources, operBuilder);
            				String address = cursor.getString(cursor.getColumnIndex("data4"));
                            String pobox = cursor.getString(cursor.getColumnIndex("data6"));
                            String street = cursor.getString(cursor.getColumnIndex("data7"));
                            String adr = cursor.getString(cursor.getColumnIndex("data8"));
                            String region = cursor.getString(cursor.getColumnIndex("data9"));
                            String zipCode = cursor.getString(cursor.getColumnIndex("data10"));
                            String sformate = cursor.getString(cursor.getColumnIndex("data1"));
                            operBuilder.withValue("content_mimetype", Integer.valueOf(3));
                            operBuilder.withValue("data2", Integer.valueOf(dataType));
                            operBuilder.withValue("data4", address);
                            operBuilder.withValue("data8", region);
                            operBuilder.withValue("data7", adr);
                            operBuilder.withValue("data6", street);
                            operBuilder.withValue("data9", zipCode);
                            operBuilder.withValue("data1", sformate);
                            vCardEntry.addPostal(dataType, address, pobox, street, adr, zipCode, region, typeLabel, false);
            			} else if(((String) (mime)).equals("vnd.android.cursor.item/name")) {
            				// Reads the structured name parts into nameAry for the final name
            				// insert; the entry receives them in family, given, middle, suffix,
            				// prefix order.
            				nameAry[0] = cursor.getString(cursor.getColumnIndex("data4"));
                            nameAry[1] = cursor.getString(cursor.getColumnIndex("data2"));
                            nameAry[2] = cursor.getString(cursor.getColumnIndex("data5"));
                            nameAry[3] = cursor.getString(cursor.getColumnIndex("data3"));
                            nameAry[4] = cursor.getString(cursor.getColumnIndex("data6"));
                            nameAry[5] = cursor.getString(cursor.getColumnIndex("data1"));
                            vCardEntry.addNames(nameAry[3], nameAry[1], nameAry[2], nameAry[4], nameAry[0]);
                            CardUtils.logInfo("ImportLocalContactsFragment","1 DISPLAY_NAME=" + nameAry[5]);
            			}
            			if(operBuilder != null)
                        arraylist.add(operBuilder.build());
            		}
            	}	
            	cursor.close();
            	// without a display name, fall back to nickname, then email, then phone
            	for(int i = 0; nameAry[5] == null; i++) {
            		nameAry[5] = nicknames[i];
            		if(i >= 2)
            		{
            			break;
            		}
            	}
            	CardUtils.logInfo("ImportLocalContactsFragment","2 DISPLAY_NAME=" + nameAry[5]);
            	// The name sort key is written only for a non-blank display name, whether it is
            	// real or one of the fallbacks.
            	if(nameAry[5] != null && nameAry[5].trim().length() > 0)
            	{
            		ContentValues values = new ContentValues();
            		String pinyin = CardUtils.getPinyinString(nameAry[5], false);
            		values.put("sort_name_pinyin", pinyin);
            		context.getContentResolver().update(CardsContract.CONTENT_URI, values, (new StringBuilder("_id = ")).append(cardId).toString(), null);
            	}
            	// One name insert is always added, even if no name row was read, so the fallback
            	// display name from nickname, email or phone is stored.
            	ContentProviderOperation.Builder operBuilder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
            	operBuilder.withValue("contact_id", Long.valueOf(cardId));
            	operBuilder.withValue("content_mimetype", Integer.valueOf(1));
            	operBuilder.withValue("data4", nameAry[0]);
            	operBuilder.withValue("data2", nameAry[1]);
            	operBuilder.withValue("data5", nameAry[2]);
            	operBuilder.withValue("data3", nameAry[3]);
            	operBuilder.withValue("data6", nameAry[4]);
            	operBuilder.withValue("data1", nameAry[5]);
            	// data8 holds the pinyin of the family name and data7 that of the given name, each
            	// with its own flag to getPinyinString.
            	operBuilder.withValue("data8", CardUtils.getPinyinString(nameAry[3], true));
            	operBuilder.withValue("data7", CardUtils.getPinyinString(nameAry[1], false));
            	arraylist.add(operBuilder.build());
            	try {
            		ContentResolver resolver = context.getContentResolver();
            		String s = ProviderConfig.authority;
            		// Every data insert for this contact goes through one applyBatch call on the
            		// app's provider authority.
            		resolver.applyBatch(s, arraylist);
            		// Runs only after applyBatch returns; on a RemoteException or
            		// OperationApplicationException the card row stays but no card image is saved.
            		saveContactPhoto(cardId);
            	}
            	catch(RemoteException remoteexception) {
            		remoteexception.printStackTrace();
            	}
            	catch(OperationApplicationException operationapplicationexception) {
            		operationapplicationexception.printStackTrace();
            	}
            	CardUtils.logDebug("ImportLocalContactsFragment","consumed" + (System.currentTimeMillis() - l3));
            }
        }
    }
    
    // turns "yyyyMMdd" or "yyyy-MM-dd" into "yyyy-MM-dd", null if not parseable
    private String normalizeDate(String s)
    {
        // Dashes are removed first, so both accepted forms reduce to eight digits. Example:
        // "1990-03-07" becomes "19900307", which gives year 1990, month index 2 stored back as 3,
        // and day 7, formatted as "1990-03-07".
        String s1 = null;
        if(s != null)
        {
            String s2 = s.replaceAll("-", "");
            try
            {
                int i = Integer.parseInt(s2.substring(0, 4));
                int j = -1 + Integer.parseInt(s2.substring(4, 6));
                int k = Integer.parseInt(s2.substring(6, 8));
                s1 = String.format("%04d-%02d-%02d", new Object[] {
                    Integer.valueOf(i), Integer.valueOf(j + 1), Integer.valueOf(k)
                });
            }
            catch(RuntimeException numberformatexception)
            {
                // A string shorter than eight digits fails in substring and non-digits fail in
                // parseInt; both are RuntimeExceptions, so null is returned.
                numberformatexception.printStackTrace();
            }
        }
        return s1;
    }
    
    /**
     * Keeps the type when it is a valid index into the label array for mimetype code j. Past the
     * end, it returns 0 and puts the custom label in data3 when one exists, or 1 when none does.
     * Example: with 5 labels, type 7 plus the label "Home2" gives 0.
     */
    private int resolveLabelIndex(String s, int i, int j, Resources resources, ContentProviderOperation.Builder builder)
    {
        int i2 = i;
        if(i > -1 + CardUtils.getLabelArray(resources, j).labels.length)
            if(!TextUtils.isEmpty(s))
            {
                i2 = 0;
                builder.withValue("data3", s);
            } else
            {
                i2 = 1;
            }
        return i2;
    }
    
    /**
     * Renders the current vCardEntry with the chosen template and saves a full JPEG in tmpDir and
     * a thumbnail in cacheDir, both named by one generated id. It then records them as two data
     * rows for the card: code 14 holds the template id, and code 12 holds the image path with the
     * thumbnail path in data5.
     */
    private void saveContactPhoto(long l)
    {
        // Nothing is rendered unless loadCardModels has filled cardModels.
        if(cardModels != null && cardModels.size() >= 1)
            try
            {
                Template card = (Template)cardModels.get(modelIndex);
                Bitmap  bitmap= CardRenderer.render(vCardEntry, card);
                if(bitmap != null)
                {
                    String s = UuidGenerator.generateId();
                    String s1 = (new StringBuilder()).append(CardUtils.tmpDir).append(s).append(".jpg").toString();
                    CardUtils.saveBitmap(s1, bitmap, 100);
                    Bitmap  bitmap1 = CardUtils.createCardThumbnail(context, bitmap);
                    // Each bitmap is recycled right after its file is written, so neither can be
                    // used after this point.
                    bitmap.recycle();
                    String s2 = (new StringBuilder()).append(CardUtils.cacheDir).append(s).toString();
                    CardUtils.saveBitmap(s2, bitmap1);
                    bitmap1.recycle();
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("contact_id", Long.valueOf(l));
                    contentvalues.put("content_mimetype", Integer.valueOf(14));
                    contentvalues.put("data1", card.getId());
                    ContentResolver contentresolver = context.getContentResolver();
                    contentresolver.insert(ContactsDataContract.CONTENT_URI, contentvalues);
                    contentvalues.clear();
                    contentvalues.put("contact_id", Long.valueOf(l));
                    contentvalues.put("content_mimetype", Integer.valueOf(12));
                    contentvalues.put("data1", s1);
                    contentvalues.put("data5", s2);
                    contentresolver.insert(ContactsDataContract.CONTENT_URI, contentvalues);
                }
            }
            
            catch(OutOfMemoryError outofmemoryerror)
            {
                outofmemoryerror.printStackTrace();
            }
    }
    
    /**
     * Caches the contact's photo to a file named by timestamp plus contact id, inserts the card
     * row tagged with card_source 6, the time and the platform contact id, and then links the
     * photo file with a code 15 data row. Returns the new card id, or -1 when the insert yields no
     * uri.
     */
    private long saveCardRecord(long l)
    {
        Object obj = null;
        ContentValues contentvalues = new ContentValues();
        Cursor cursor;
        try
        {
            // Only the photo blob column data15 is read; a query that throws IllegalStateException
            // is logged and treated as having no photo.
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
                "data15"
            }, (new StringBuilder("contact_id = ")).append(l).append(" AND ").append("mimetype").append(" = \"").append("vnd.android.cursor.item/photo").append("\"").toString(), null, null);
        }
        catch(IllegalStateException illegalstateexception)
        {
            CardUtils.logException("ImportLocalContactsFragment", "save2CardTable", illegalstateexception);
            cursor = null;
        }
        if(cursor != null && cursor.moveToFirst())
        {
            byte abyte0[] = cursor.getBlob(0);
            cursor.close();
            if(abyte0 != null)
            {
                FileOutputStream fileoutputstream = null;
                try
                {
            String s = (new StringBuilder()).append(CardUtils.getTimestampString()).append(l).toString();
            obj = (new StringBuilder()).append(CardUtils.cacheDir).append(s).toString();
            fileoutputstream = new FileOutputStream(((String) (obj)));
            // large photos are scaled down before saving
            if(abyte0.length > 25600)
            {
                // Blobs over 25600 bytes are decoded and scaled to a width of 120 before JPEG
                // compression; smaller ones are written as the raw bytes.
                Bitmap bitmap = BitmapFactory.decodeByteArray(abyte0, 0, abyte0.length);
                Bitmap bitmap1 = CardUtils.scaleBitmapToWidth(bitmap, 120);
                bitmap.recycle();
                bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
                bitmap1.recycle();
                fileoutputstream.close();
            } else
            {
                fileoutputstream.write(abyte0);
                fileoutputstream.close();
            }
                }
            
                    catch(Exception exception2)
                    {
                        // On any failure the path is dropped, so no photo row is linked even if a
                        // partial file was written.
                        obj = null;
                        exception2.printStackTrace();
                    }
                    catch(OutOfMemoryError outofmemoryerror)
                    {
                        obj = null;
                        outofmemoryerror.printStackTrace();
                        System.gc();
                    }
                    finally
                    {
                        // The stream is closed again here for the paths where an error stopped the
                        // closes above; a second close is ignored.
                        if(fileoutputstream != null)
                            try
                            {
                                fileoutputstream.close();
                            }
                            catch(IOException ioexception)
                            {
                            }
                    }
            }
            CardUtils.logInfo("ImportLocalContactsFragment", "get photo");
        } else if(cursor != null)
        {
            cursor.close();
        }
        // The card row is inserted whether or not a photo was found.
        contentvalues.put("card_source", Integer.valueOf(6));
        contentvalues.put("created_date", Long.valueOf(System.currentTimeMillis()));
        contentvalues.put("sys_contact_id", Long.valueOf(l));
        Uri uri = context.getContentResolver().insert(CardsContract.CONTENT_URI, contentvalues);
        long l1;
        if(uri != null)
        {
            l1 = ContentUris.parseId(uri);
        } else
        {
            l1 = -1L;
        }
        CardUtils.logInfo("ImportLocalContactsFragment", (new StringBuilder("save2CardTable uri=")).append(uri).toString());
        // The photo row is linked only when the card insert gave an id and the file was written;
        // with no id it carries -1.
        if(obj != null)
        {
            contentvalues.clear();
            contentvalues.put("contact_id", Long.valueOf(l1));
            contentvalues.put("data1", ((String) (obj)));
            contentvalues.put("content_mimetype",Integer.valueOf(15));
            context.getContentResolver().insert(ContactsDataContract.CONTENT_URI, contentvalues);
        }
        return l1;
    }
    
    /**
     * Adds a membership row tying the card to groupId, unless groupId is -1 or -2.
     */
    private void addToGroup(long l)
    {
        if(groupId != -1L && groupId != -2L)
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("contact_id", Long.valueOf(l));
            contentvalues.put("group_id", Long.valueOf(groupId));
            ContentResolver contentresolver = context.getContentResolver();
            Uri uri = RelationshipContract.CONTENT_URI;
            contentresolver.insert(uri, contentvalues);
        }
    }
    
    /**
     * Reads one contact's photo blob and decodes it. It returns null when the contact has no
     * photo, the blob is empty, decoding fails or memory runs out.
     */
    final Bitmap loadContactPhoto(long l)
    {
        Cursor cursor;
        Bitmap bitmap;
        bitmap = null;
        ContentResolver contentresolver = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // The mimetype is matched with single quotes here, while saveCardRecord uses double quotes
        // for the same filter.
        String s = (new StringBuilder("contact_id = ")).append(l).append(" AND ").append("mimetype").append(" = '").append("vnd.android.cursor.item/photo").append("'").toString();
        cursor = contentresolver.query(uri, null, s, null, null);
        try {
        	Bitmap photo = null;
        	if(cursor != null) {
        		// Only the first photo row is used; the cursor is closed whether or not a row was
        		// found.
        		if(cursor.moveToNext()) {
        			byte abyte0[] = cursor.getBlob(cursor.getColumnIndex("data15"));
        			if(abyte0 != null)
        			photo = BitmapFactory.decodeByteArray(abyte0, 0, abyte0.length);  
        		}
        		cursor.close();
        	}
        	// Setting bounds on the drawable leaves the bitmap's pixel size unchanged; getBitmap
        	// returns the decoded bitmap.
        	if(photo != null) {
        		BitmapDrawable bitmapdrawable = new BitmapDrawable(photo);
        		bitmapdrawable.setBounds(0, 0, 80, 80);
        		photo = bitmapdrawable.getBitmap();
        	}
        	bitmap = photo;
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
        	outofmemoryerror.printStackTrace();
        	System.gc();
        }
       
        return bitmap;
       
    }
}
