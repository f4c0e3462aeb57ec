/*
 * Exports the selected card contacts either as a spreadsheet through the jxl library or as a file
 * of vCards, and copies one card's details into the Android Contacts provider for a chosen
 * account. The caller stores the card ids with setSelectedIds. exportXls or exportVcf then picks a
 * timestamped path under CardUtils.appDir and asks for confirmation, while writeXls and writeVcf
 * walk selectedIds in order. showAccountChooser opens an account dialog whose selection reaches
 * updateItems, which starts ExportContactsTask with the chosen accounts. The static saveToContacts
 * builds one batch of provider operations per card, rooted at a new raw contact.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.pelrofen.camcardhd.fragment.ChooseAccountsDialogFragment;
import com.pelrofen.camcardhd.fragment.ExpandableItems;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.model.AddressEntry;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.ContactEntry;
import com.pelrofen.log.ActionLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the ExpandableItems source for the account chooser and holds the state that the export
 * methods share, so one instance carries the ids, the path and the activity from the dialogs
 * through to the writers.
 */
public class ContactExporter implements ExpandableItems
{     
    /**
     * Supplies strings, resources, the content resolver and the fragment manager to every instance
     * method.
     */
    Activity activity;
    
    /**
     * Raw list of card ids, each read back with a cast to Long; position i in the list becomes
     * spreadsheet row i + 1 and the i-th vCard.
     */
    ArrayList selectedIds;
    /**
     * Set by exportXls or exportVcf just before their confirmation dialog opens; the write methods
     * take the path as a parameter rather than reading this field.
     */
    String exportPath;
    
    public ContactExporter(Activity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Must be called before writeXls or writeVcf, which index this list without a null check.
     */
    public void setSelectedIds(ArrayList selectedIds)
    {
        this.selectedIds = selectedIds;
    }
    
    /**
     * Starts an export only when at least one account was chosen; a null or empty list does
     * nothing.
     */
    @Override
    public void updateItems(ArrayList selectedAccounts, boolean force)
    {
        if (selectedAccounts != null && selectedAccounts.size() >= 1)
        {
            // Sized exactly to the list, so toArray fills this array; every element must be an
            // AccountGroups or the copy fails.
            AccountGroups[] params = new AccountGroups[selectedAccounts.size()];
            ActionLogger.logAction(2018);
            // The task receives this exporter together with the chosen accounts.
            new ExportContactsTask(this).execute((AccountGroups[])selectedAccounts.toArray(params));
        }
    }
    
    /**
     * Returns null on every call.
     */
    @Override
    public ArrayList checkLoggedIn()
    {
        return null;
    }
    
    /**
     * Shows the account chooser in a new fragment transaction on the activity's fragment manager.
     */
    public void showAccountChooser()
    {      
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        
        ChooseAccountsDialogFragment fragment = ChooseAccountsDialogFragment.newInstance(2, false, true, null);
        // Registers this exporter as the dialog's ExpandableItems source.
        fragment.setAccountSource(this);
        fragment.show(ft, "ChooseAccountsDialogFragment");
    }
    
    /**
     * Builds a timestamped .xls path and asks the user to confirm it; nothing is written until OK
     * is pressed.
     */
    public void exportXls()
    {        
        // For example, appDir "/sdcard/app" and timestamp "T" give "/sdcard/app/T.xls"; a new
        // timestamp avoids reusing an earlier export's name.
        exportPath = CardUtils.appDir + "/" + CardUtils.getTimestampString() + ".xls";
        String message = activity.getString(R.string.ensure_export_message, exportPath);
        
        // OK hands this exporter to ExportPatchYesListener, while Cancel only dismisses the
        // dialog.
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
        .setTitle(R.string.ensure_export_title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new ExportPatchYesListener(this))
        .setNegativeButton(android.R.string.cancel, null)
        .create().show();
    }
    
    /**
     * Same flow as exportXls, but it uses a .vcf extension and ExportPatchNoListener as the OK
     * handler.
     */
    public void exportVcf()
    {        
        exportPath = CardUtils.appDir + "/" + CardUtils.getTimestampString() + ".vcf";
        String message = activity.getString(R.string.ensure_export_message, exportPath);
        
        // The message shows the full target path, so the user sees where the file will go before
        // confirming.
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
        .setTitle(R.string.ensure_export_title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new ExportPatchNoListener(this))
        .setNegativeButton(android.R.string.cancel, null)
        .create().show();

    }
    
    /**
     * Writes row 0 of the sheet. Columns 0 to 17 are name, first name, last name, other name,
     * mobile, home, work, fax, email, website, company, department, job title, address, IM, note,
     * SNS and event, and writeXls fills data rows with the same column numbers.
     */
    void writeHeader(jxl.write.WritableSheet ws) throws jxl.write.biff.RowsExceededException, jxl.write.WriteException
    {
        jxl.write.Label cell0 = new jxl.write.Label(0,    0, activity.getString(R.string.name));
        jxl.write.Label cell1 = new jxl.write.Label(1,    0, activity.getString(R.string.hint_first_name));
        jxl.write.Label cell2 = new jxl.write.Label(2,    0, activity.getString(R.string.hint_last_name));
        // The variable names do not follow the columns; this header lands in column 3, between
        // last name and mobile, and the column argument decides the position.
        jxl.write.Label cell10 = new jxl.write.Label(3,    0, activity.getString(R.string.othername));
        jxl.write.Label cell3 = new jxl.write.Label(4,    0, activity.getString(R.string.mobile));
        jxl.write.Label cell4 = new jxl.write.Label(5,    0, activity.getString(R.string.hometel));
        jxl.write.Label cell5 = new jxl.write.Label(6,    0, activity.getString(R.string.worktel));
        jxl.write.Label cell6 = new jxl.write.Label(7,    0, activity.getString(R.string.fax));
        jxl.write.Label cell7 = new jxl.write.Label(8,    0, activity.getString(R.string.email));
        jxl.write.Label cell8 = new jxl.write.Label(9,    0, activity.getString(R.string.website));
        jxl.write.Label cell9 = new jxl.write.Label(10,    0, activity.getString(R.string.company));
        jxl.write.Label cell11 = new jxl.write.Label(11,    0, activity.getString(R.string.department));
        jxl.write.Label cell12 = new jxl.write.Label(12,    0, activity.getString(R.string.jobtitle));
        jxl.write.Label cell13 = new jxl.write.Label(13,    0, activity.getString(R.string.address));
        jxl.write.Label cell14 = new jxl.write.Label(14,    0, activity.getString(R.string.im));
        jxl.write.Label cell15 = new jxl.write.Label(15,    0, activity.getString(R.string.note));
        jxl.write.Label cell16 = new jxl.write.Label(16,    0, activity.getString(R.string.sns));
        jxl.write.Label cell17 = new jxl.write.Label(17,    0, activity.getString(R.string.label_event_day));
        
        ws.addCell(cell0);
        ws.addCell(cell1);
        ws.addCell(cell2);
        ws.addCell(cell10);
        ws.addCell(cell3);
        ws.addCell(cell4);
        ws.addCell(cell5);
        ws.addCell(cell6);
        ws.addCell(cell7);
        ws.addCell(cell8);
        ws.addCell(cell9);
        ws.addCell(cell11);
        ws.addCell(cell12);
        ws.addCell(cell13);
        ws.addCell(cell14);
        ws.addCell(cell15);
        ws.addCell(cell16);
        ws.addCell(cell17);
    }
    
    /**
     * Returns false when the path is null or when jxl or file output fails, and true once the
     * workbook has been written and closed. Each contact's detail rows are read from
     * CardDataHelper and spread across the columns set by writeHeader.
     */
    boolean writeXls(String exportPath)
    {
        // With no path there is no file to create, so the method returns before any cursor or
        // workbook is opened.
        if (exportPath == null)
        {
            return false;
        }
            
        final ContentResolver cr = activity.getContentResolver();
        Cursor cursor = null;
        jxl.write.WritableWorkbook workbook = null;

        try
        {
            jxl.write.WritableSheet ws = null;
            // Cells are built in memory and reach the file only at workbook.write further down.
            workbook = jxl.Workbook.createWorkbook(new File(exportPath));
            ws = workbook.createSheet("CamCard", 0);
            
            writeHeader(ws);
                
            // Define a label/content 
            jxl.write.Label cell = null;
            
            // Declared once but replaced for each contact, so one contact's company, department,
            // title or address text never carries into the next row.
            StringBuilder companyBuilder;
            StringBuilder departBuilder;
            StringBuilder titleBuilder;
            StringBuilder addressBuilder;
            Resources res = activity.getResources();
            // Row 0 holds the header, so the contact at list position i goes to row i + 1.
            for (int i = 0; i < selectedIds.size(); i++) // foreach person
            {
                // A new cursor is opened per contact and closed after its rows; if an exception
                // interrupts the loop, the finally block closes the one still open.
                cursor = CardDataHelper.queryContactDetail((Long)selectedIds.get(i), cr);                
                // Per-contact accumulators. A kind that can repeat is appended here and its cell
                // is written again with the whole accumulated text, so the last write for a column
                // carries every value.
                String mobileNumber = "";
                String homeNumber = "";
                String workNumber = "";
                String faxNumber = "";
                String website = "";
                String email = "";
                companyBuilder = new StringBuilder();
                departBuilder = new StringBuilder();
                titleBuilder = new StringBuilder();
                addressBuilder = new StringBuilder();
                String im = "";
                String myNote = "";
                String sns = "";
                String event = "";
                String othername = "";
                
                String fullName = "";              
                
                // Column indexes are looked up once per cursor and reused for every row of that
                // contact.
                int mimeTypeIndex = cursor.getColumnIndex("content_mimetype");
                int dataIndex = cursor.getColumnIndex("data1");
                int labelTypeIndex = cursor.getColumnIndex("data2");
                int labelIndex = cursor.getColumnIndex("data3");
                while (cursor.moveToNext()) {
                    final int mimeType = cursor.getInt(mimeTypeIndex);
                    String data = cursor.getString(dataIndex);
                    int labelType = cursor.getInt(labelTypeIndex);
                    String label = cursor.getString(labelIndex);
                    
                    // The integer kinds come from CardDataHelper's detail query and match the
                    // kinds read in saveToContacts.
                    switch (mimeType) {

                        // Columns 1 and 2 are written only when data1 is non-empty, so a row with
                        // DATA2 or DATA3 set but an empty data1 leaves all three name cells blank.
                        case 1: // name
                            if (!TextUtils.isEmpty(data)) {
                                cell = new jxl.write.Label(0,    i + 1, data);        
                                ws.addCell(cell);
                                fullName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                                String oth = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
 
                                if (!TextUtils.isEmpty(fullName)) {
                                    cell = new jxl.write.Label(1, i + 1, fullName);
                                    ws.addCell(cell);
                                }
                                                       
                                if (!TextUtils.isEmpty(oth))
                                {
                                    cell = new jxl.write.Label(2, i + 1, oth);
                                    ws.addCell(cell);
                                }
                            }
                            break;

                        // Company, department and title go to three separate builders, and a
                        // newline separates the values from successive organization rows.
                        case 4: // company
                        {
                            String position = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
                            String department = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
                            String company = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6));
                            // A separator is added only once a builder holds more than one
                            // character, so the first value is never preceded by a newline.
                            if (companyBuilder.length() > 1)
                                companyBuilder.append("\n");
                            if (!TextUtils.isEmpty(company)) {
                                companyBuilder.append(company);
                            }
                            
                            if (departBuilder.length() > 1)
                                departBuilder.append("\n");
                            if (!TextUtils.isEmpty(department)) {
                                departBuilder.append(department);
                            }
                            
                            if (titleBuilder.length() > 1)
                                titleBuilder.append("\n");
                            if (!TextUtils.isEmpty(position)) {
                                titleBuilder.append(position);
                            }
                            
                            // All three cells are written on every organization row; the company
                            // cell is written again after the loop.
                            cell = new jxl.write.Label(10,    i + 1, companyBuilder.toString());
                            ws.addCell(cell);
                            cell = new jxl.write.Label(11,    i + 1, departBuilder.toString());
                            ws.addCell(cell);
                            cell = new jxl.write.Label(12,    i + 1, titleBuilder.toString());
                            ws.addCell(cell);
                            break;
                        }

                        // Address parts are gathered in addressBuilder and written only once,
                        // after the cursor is exhausted.
                        case 3: // address
                            String strett = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
                            String neighborhood = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6));
                            String pobox = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
                            String city = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7));
                            String region = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8));
                            String postCode = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9));
                            // A newline separates the address rows of one contact, using the same
                            // length rule as the organization builders.
                            if (addressBuilder.length() > 1)
                            {
                                addressBuilder.append("\n");
                            }
                            
                            // Each non-empty part is joined with a leading space, in the order
                            // street, PO box, neighborhood, city, post code, region; street "1
                            // Main" and city "Springfield" give " 1 Main Springfield".
                            if (!TextUtils.isEmpty(strett))
                                addressBuilder.append(" " + strett);
                            if (!TextUtils.isEmpty(pobox))
                                addressBuilder.append(" " + pobox);
                            if (!TextUtils.isEmpty(neighborhood))
                                addressBuilder.append(" " + neighborhood);
                            if (!TextUtils.isEmpty(city))
                                addressBuilder.append(" " + city);
                            if (!TextUtils.isEmpty(postCode))
                                addressBuilder.append(" " + postCode);
                            if (!TextUtils.isEmpty(region))
                                addressBuilder.append(" " + region);

                            break;

                        case 2: { // phone
                            if (!TextUtils.isEmpty(data)) {
                                // Home numbers go to column 5, fax home and fax work to 7, mobile
                                // to 4, and work plus every other type to 6; for example, a number
                                // of type other ends up in the work column.
                                switch (labelType) {
                                    case Phone.TYPE_HOME:
                                        homeNumber += data + " \n";                               
                                        cell = new jxl.write.Label(5,    i + 1, homeNumber);
                                        ws.addCell(cell);      
                                        break;

                                    case Phone.TYPE_WORK:
                                    default:
                                        workNumber += data + " \n";
                                        
                                        cell = new jxl.write.Label(6,    i + 1, workNumber);                              
                                        ws.addCell(cell);   
                                        break;
                                     
                                    case Phone.TYPE_FAX_WORK:
                                    case Phone.TYPE_FAX_HOME:
                                        faxNumber += data + " \n";

                                        cell = new jxl.write.Label(7,    i + 1, faxNumber);
                                        ws.addCell(cell);   
                                        break;
                                        
                                    case Phone.TYPE_MOBILE:
                                        mobileNumber += data + " \n";

                                        cell = new jxl.write.Label(4,    i + 1, mobileNumber);
                                        ws.addCell(cell);      
                                        break;
                                }
                            }
                            break;
                        }
                                                
                        // Emails accumulate with " \n" after each one; "a@x" and then "b@y" give
                        // the cell text "a@x \nb@y \n".
                        case 5: // email
                            if (!TextUtils.isEmpty(data)) {
                                email += data + " \n";
                                cell = new jxl.write.Label(8,    i + 1, email);
                                ws.addCell(cell);      
                            }
                            break;

                        case 7: // website
                            
                            if (!TextUtils.isEmpty(data)) {
                                website += data + " \n";

                                cell = new jxl.write.Label(9,    i + 1, website);
                                ws.addCell(cell);                                                                
                            }
                            break;

                        // Notes are joined with a bare newline rather than the " \n" that the
                        // phone and email columns use.
                        case 8: { // note
                            if (!TextUtils.isEmpty(data)) {
                                myNote += data + "\n";
                                cell = new jxl.write.Label(15,    i + 1, myNote);
                                ws.addCell(cell);                                   
                            }
                            break;
                        }
                        // Each IM line is "label:value". The label is the custom text in data3
                        // when the type is 0, and otherwise the resource name from
                        // CardUtils.getLabelName.
                        case 6: // im
                                                        
                            if (!TextUtils.isEmpty(data)) {
                                String labelStr;
                                if (labelType == 0)
                                    labelStr = cursor.getString(labelIndex);
                                else
                                    labelStr = CardUtils.getLabelName(res, mimeType, labelType);
                                im += labelStr + ":" + data + " \n";                                
                                
                                cell = new jxl.write.Label(14,    i + 1, im);
                                ws.addCell(cell);   
                                
                            }
                            break;
                            
                        // Nicknames fill column 3, the column headed by R.string.othername.
                        case 9: // nickname
                            
                            if (!TextUtils.isEmpty(data)) {
                                othername += data + "\n";

                                cell = new jxl.write.Label(3,    i + 1, othername);
                                ws.addCell(cell);      
                                                                
                            }
                            break;
                        // SNS lines use the same label choice as IM but put ": " with a space
                        // between label and value.
                        case 10: // sns
                            if (!TextUtils.isEmpty(data)) {
                                String labelStr;
                                if (labelType == 0)
                                    labelStr = label;
                                else
                                {
                                    labelStr = CardUtils.getLabelName(res, mimeType, labelType);
                                }
                                sns += labelStr + ": " + data + "\n";
                                
                                cell = new jxl.write.Label(16,    i + 1, sns);
                                ws.addCell(cell);                                   
                            }
                            break;
                            
                        // Events use the same label choice and go to column 17.
                        case 11: // event
                            if (!TextUtils.isEmpty(data)) {
                                String labelStr;
                                if (labelType == 0)
                                    labelStr = label;
                                else
                                    labelStr = CardUtils.getLabelName(res, mimeType, labelType);
                                event += labelStr + ": " + data + " \n";
                                
                                cell = new jxl.write.Label(17,    i + 1, event);
                                ws.addCell(cell);                                   
                            }
                        default:
                            break;
                    }
                }
                
                // Closed before the next contact's query replaces the cursor reference.
                cursor.close();
                
                // Written even when the builder is empty, so every data row gets an address cell.
                cell = new jxl.write.Label(13,    i + 1, addressBuilder.toString());       
                
                ws.addCell(cell);

                // Written again so the company cell holds the final builder text even if the last
                // organization row added nothing.
                cell = new jxl.write.Label(10,    i + 1, companyBuilder.toString());       
                
                ws.addCell(cell);
            }
           
            try
            {
                // A NullPointerException from the write step is caught here and reported as false;
                // the finally block still closes the workbook.
                workbook.write();
            }
            catch (NullPointerException n)
            { 
                n.printStackTrace();
                return false;
            }
            
            // The reference is cleared after a successful close, so the finally block does not
            // close the workbook a second time.
            workbook.close();
            workbook = null;
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return false;
        }
        catch (jxl.write.WriteException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Runs on both success and failure, releasing a cursor left open by an exception and
            // closing a workbook that did not reach the normal close.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (workbook != null)
            {
                try
                {
                    workbook.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
    
    /**
     * Copies card id's details into the Contacts provider as one applyBatch call under the given
     * account and returns the new raw contact id, or -1 if the batch fails. Detail kinds that the
     * provider row cannot hold for an exchange account are passed to the account through addEntry
     * or folded into a single note row.
     */
    public static long saveToContacts(Context context, AccountGroups account, long id)
    {
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        final ContentResolver cr = context.getContentResolver();
        ContentProviderOperation.Builder builder = null;

        operationList.clear();
        // The "local" account type is stored with a null account type and a null account name, so
        // the raw contact is not tied to any sync account.
        final boolean isLocal = account.getAccountType().equals("local");
        // Must stay as operation 0, because every later insert back-references index 0 for its
        // RAW_CONTACT_ID and the returned id is read from result 0.
        builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.ACCOUNT_TYPE, isLocal?null : account.getAccountType());

        builder.withValue(RawContacts.ACCOUNT_NAME, isLocal?null : account.getAccountName());
        operationList.add(builder.build());

        // Each checked group with an id above -1 gets its own membership row; unchecked entries
        // and ids of -1 are skipped.
        Iterator<AccountEntry> it = ((List<AccountEntry>) account.getGroups()).iterator();
        //add to groups
        while (it.hasNext())
        {
            AccountEntry entryItem = it.next();
            if (entryItem.isChecked())
            {
                long grp_id = entryItem.getGroupId();
                if (grp_id > -1)
                {
                    builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    // Back-reference 0 resolves to the raw contact id produced by the first
                    // operation when the batch runs.
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
                    builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                    builder.withValue(GroupMembership.GROUP_ROW_ID, grp_id);
                                        
                    operationList.add(builder.build());
                }
            }
        }
        
        // The id is a card id read through CardDataHelper; if the query returns null, only the raw
        // contact, group, account and note operations are built.
        Cursor cursor = CardDataHelper.queryContactDetail(id, cr);
        String photoPath = null;
        // when set, replaces photoPath as the image to attach
        String preferredPhotoPath = null;
        
        
        // Many branches below change for exchange accounts, which keep one organization, website,
        // IM and nickname, and at most two addresses, as separate rows.
        final boolean exchangeAccount = account.isExchangeAccount();
        final Resources res = context.getResources();
        final String[] emailArray = res.getStringArray(R.array.label_email_type);
        // Exchange email entries use the fourth entry of label_email_type instead of the row's own
        // label, so that array needs at least four items.
        final String exchangeEmailLabel = emailArray[3];
        // Collects the note lines; each detail that is not inserted as its own row can add one
        // line here, and the text becomes a single Note insert.
        final StringBuilder noteString = new StringBuilder();
        
        if (cursor != null)
        {
            int mimeTypeIndex = cursor.getColumnIndex("content_mimetype");
            int dataIndex = cursor.getColumnIndex("data1");
            int labelTypeIndex = cursor.getColumnIndex("data2");
            int labelIndex = cursor.getColumnIndex("data3");

            // Track whether a single-value kind has already produced a row, so that later rows of
            // that kind for an exchange account go to the note or are dropped.
            boolean companyFilled = false;
            boolean imFilled = false;
            boolean websiteFilled = false;
            boolean nicknameFilled = false;
            int addressCount = 0;
            
            while (cursor.moveToNext()) {
                final int mimeType = cursor.getInt(mimeTypeIndex);
                String data = cursor.getString(dataIndex);
                int type = cursor.getInt(labelTypeIndex);
                String label = cursor.getString(labelIndex);
                
                // A builder is started for every row. Setting it to null skips the insert, and
                // continue leaves the loop iteration before the add at the bottom.
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);                                                
                
                switch (mimeType) {
                    
                // Only the photo path in DATA5 is remembered; the image is decoded after the loop
                // so that a preferred photo can override it.
                case 12: // photo
                    photoPath = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                    builder = null;
                    break;

                // The data of this kind is the preferred photo path, which replaces the DATA5
                // photo path after the loop whenever it is non-empty.
                case 15:
                    builder = null;
                    preferredPhotoPath = data;
                    break;
                    
                // A name part is set only if it is non-empty after trimming, so a part of spaces
                // only is left out.
                case 1: // name
                    builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                    String familyName = cursor.getString(cursor.getColumnIndex(Data.DATA3));
                    String middleName = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                    String fullName = cursor.getString(cursor.getColumnIndex(Data.DATA2));
                    String nameSuffix = cursor.getString(cursor.getColumnIndex(Data.DATA6));
                    String nPrefix = cursor.getString(cursor.getColumnIndex(Data.DATA4));
                    if(!TextUtils.isEmpty(familyName) && !TextUtils.isEmpty(familyName.trim()))
                        builder.withValue(StructuredName.FAMILY_NAME, familyName);
                        
                    if(!TextUtils.isEmpty(middleName) && !TextUtils.isEmpty(middleName.trim()))
                        builder.withValue(StructuredName.MIDDLE_NAME, middleName);
                        
                    if(!TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(fullName.trim()))
                        builder.withValue(StructuredName.GIVEN_NAME, fullName);
                    if (!TextUtils.isEmpty(nameSuffix) && !TextUtils.isEmpty(nameSuffix.trim()))
                        builder.withValue(StructuredName.SUFFIX, nameSuffix);
                    if(!TextUtils.isEmpty(nPrefix) && !TextUtils.isEmpty(nPrefix.trim()))
                        builder.withValue(StructuredName.PREFIX, nPrefix);
                    break;

                // For exchange accounts the first organization row becomes a provider row and each
                // later one is appended to the note as "company label: company job".
                case 4: // org
                    String company = cursor.getString(cursor.getColumnIndex(Data.DATA6));
                    String job = cursor.getString(cursor.getColumnIndex(Data.DATA4));
                    String department = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                    
                    if (companyFilled && exchangeAccount) // only support one company one job title
                    {
                        noteString.append(res.getString(R.string.company)).append(" ")
                        .append(type==0?label:CardUtils.getLabelName(res, mimeType, type)).append(": ").append(company).append(" ").append(job).append("\n");
                        continue;
                    }
                    else 
                    {
                        companyFilled = true;
                        builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                        builder.withValue(Organization.TYPE, type);
                        if (type == 0 && !TextUtils.isEmpty(label))      //user edit type
                        {
                            builder.withValue(Organization.LABEL, label);
                        }
                        if (!TextUtils.isEmpty(company))
                        {
                            builder.withValue(Organization.COMPANY, company);
                        }
                        // Department and job are joined with one space only when both are
                        // non-null; "Sales" and "Manager" give "Sales Manager", and a null
                        // department gives "Manager".
                        final String myTitle = (department == null ? "" : department)
                                + ((department != null && job != null) ? " " : "")
                                + (job == null ? "" : job);
                        
                        
                        if (!TextUtils.isEmpty(myTitle)) {
                            builder.withValue(
                                    Organization
                                    .TITLE,
                                            myTitle);

                            companyFilled = true;
                        }
                    }
                    
                    break;

                // Columns are read as street DATA4, city DATA6, region DATA7, post code DATA8 and
                // country DATA9, while the neighborhood is always empty.
                case 3: // address
                    
                    String strett = cursor.getString(cursor.getColumnIndex(Data.DATA4));
                    String neighborhood = "";
                    String city = cursor.getString(cursor.getColumnIndex(Data.DATA6));
                    String region = cursor.getString(cursor.getColumnIndex(Data.DATA7));
                    String postCode = cursor.getString(cursor.getColumnIndex(Data.DATA8));
                    String country = cursor.getString(cursor.getColumnIndex(Data.DATA9));
                    // For exchange accounts, addresses from the third onward are written into the
                    // note as street, city, region, country and post code, and never reach the
                    // account or a postal row.
                    if (exchangeAccount)
                    {
                        addressCount++;
                        if (addressCount > 2)
                        {
                            noteString.append(strett + " " + city + " " + region + " " + country + " " + postCode)
                                    .append("\n");
                            continue; //dont create the item
                        }
                        else if (account.checkAndMarkKey(StructuredPostal.CONTENT_ITEM_TYPE, mimeType, type) ||
                                type == 0) // only support one custom label
                        {
                            // When checkAndMarkKey returns true or the type is custom (0), the
                            // address is handed to the account through addEntry. The
                            // continue then drops the builder, so no postal row is inserted here.
                            AddressEntry entry = new AddressEntry(type, label, strett, neighborhood, city, region, 
                                    country, postCode);
                            entry.type = mimeType;
                            account.addEntry(entry);
                            continue; // dont create the item
                        }
                    }
                    else if (type == 0 && !TextUtils.isEmpty(label))      //user edit type
                    {
                        builder.withValue(StructuredPostal.LABEL, label);
                    }
                    // Shared tail for both account kinds: each address part is set only when it is
                    // non-empty.
                    builder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                    builder.withValue(StructuredPostal.TYPE, type);                    
                    
                    if (!TextUtils.isEmpty(strett))
                        builder.withValue(StructuredPostal.STREET, strett);
                    
                    if (!TextUtils.isEmpty(country))
                        builder.withValue(StructuredPostal.COUNTRY, country);
                    
                    if (!TextUtils.isEmpty(postCode))
                        builder.withValue(StructuredPostal.POSTCODE, postCode);
                    
                    if (!TextUtils.isEmpty(city))
                        builder.withValue(StructuredPostal.CITY, city);
                    
                    if (!TextUtils.isEmpty(region))
                        builder.withValue(StructuredPostal.REGION, region);
                    break;

                // Empty numbers produce nothing. For exchange accounts, numbers that
                // checkAndMarkKey accepts and custom-typed numbers go to the account as a
                // ContactEntry, and the rest become phone rows.
                case 2: // phone
                    if (!TextUtils.isEmpty(data)) {
                            
                        if (exchangeAccount)
                        {
                                if (account.checkAndMarkKey(Phone.CONTENT_ITEM_TYPE, mimeType, type)|| type == 0) // only support one custom label
                                {
                                    ContactEntry myEntry = new ContactEntry(mimeType, type, label, data);
                                    account.addEntry(myEntry);
                                    continue; //dont create the item
                                }
           
                        } 
                        else if (type == 0 && !TextUtils.isEmpty(label)) //custom type
                        {
                            builder.withValue(Phone.LABEL, label);
                        }                        
                        
                        builder.withValue(
                                Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                        builder.withValue(Phone.NUMBER, data);
                        builder.withValue(Phone.TYPE, type);                                                                                
                    } else
                        builder = null;
                    break;
                // Email uses the same split between the account and provider rows as phone, except
                // that the account entry carries exchangeEmailLabel.
                case 5: // email
                    if (!TextUtils.isEmpty(data)) {
                        if (exchangeAccount) {
                            if (account.checkAndMarkKey(CommonDataKinds.Email.CONTENT_ITEM_TYPE, mimeType, type) || type == 0)
                            {
                                ContactEntry myEntry = new ContactEntry(mimeType, type, exchangeEmailLabel, data);
                                
                                account.addEntry(myEntry);
                                continue; // dont create the item so dont insert the item
                                
                            }
                        } else if (type == 0 && !TextUtils.isEmpty(label))      //user edit type
                        {
                            builder.withValue(CommonDataKinds.Email.LABEL, label);
                        }
                        builder.withValue(
                                Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        builder.withValue(
                                CommonDataKinds.Email.DATA, data);
                        builder.withValue(
                                CommonDataKinds.Email.TYPE, type);
                    }
                    else builder = null;
                    break;

                // For exchange accounts, websites after the first become note lines of the form
                // "website label: url"; other accounts get a row for each non-empty URL.
                case 7: // website
                   
                    if (!TextUtils.isEmpty(data)) {
                        if (websiteFilled && exchangeAccount) {
                            noteString.append(res.getString(R.string.website)).append(" ")
                            .append(type==0?label:CardUtils.getLabelName(res, mimeType, type)).append(": ").append(data).append("\n");
                            continue;
                        } else {
                            websiteFilled = true;
                            builder.withValue(
                                    Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                            builder.withValue(
                                    Website.URL, data);
                            builder.withValue(
                                    Website.TYPE, type);
                            if (type == 0 && !TextUtils.isEmpty(label))      //user edit type
                            {
                                
                                builder.withValue(Website.LABEL, label);
                                websiteFilled = true;
                            }
                        
                        }
                    
                    } else
                        builder = null;
                                                                    
                    break;

                // Every non-empty note is appended to noteString, and continue skips the per-row
                // insert; all notes end up in the one Note row after the loop.
                case 8: { // note
                    if (!TextUtils.isEmpty(data)) {
                        // mapped to the NOTE of Contacts later
                        noteString.append(data).append("\n");
                        continue;
                    } else
                        builder = null;
                    break;
                }

                // For exchange accounts only the first IM becomes a row, and later ones are
                // written as note lines using the same format as websites.
                case 6: // im
                   
                    if (!TextUtils.isEmpty(data)) {
                        if (imFilled && exchangeAccount) {
                            noteString.append(res.getString(R.string.im)).append(" ")
                            .append(type==0?label:CardUtils.getLabelName(res, mimeType, type)).append(": ").append(data).append("\n");
                            continue;
                        } else {
                            // A non-empty label becomes the custom protocol whatever the type is.
                            // The IM type is always work, and the protocol comes from
                            // CardUtils.toZeroBasedIndex.
                            if (!TextUtils.isEmpty(label))      //user edit type
                            {
                                builder.withValue(Im.CUSTOM_PROTOCOL, label);
                            }
                            int protocolType = CardUtils.toZeroBasedIndex(type);
                            builder.withValue(
                                    Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                            builder.withValue(
                                    Im.DATA, data);
                            
                            
                            builder.withValue(Im.PROTOCOL,protocolType);
                            builder.withValue(
                                    Im.TYPE, Im.TYPE_WORK);
                            imFilled = true;
                        }
                    
                    
                    } else
                        builder = null;
                    break;
                
                // For exchange accounts only the first nickname is inserted, and later ones are
                // dropped without a note line.
                case 9: // nickname
                    if (!TextUtils.isEmpty(data)) {
                        if (nicknameFilled && exchangeAccount) {
                            continue;
                        } else {
                            builder.withValue(
                                    Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                            
                            final String nick_name = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                            builder.withValue(Nickname.NAME, nick_name);
                            nicknameFilled = true;
                        }
                    
                    } else
                        builder = null;
                    break;
                // SNS entries never become their own rows; each one is always appended to the note
                // with its resolved label.
                case 10: // sns
                    {
                        String labelStr;
                        if (type == 0)
                            labelStr = label;
                        else
                            labelStr = CardUtils.getLabelName(res, mimeType, type);
                        
                        noteString.append(res.getString(R.string.sns)).append(" ").append(labelStr).append(": ").append(data).append("\n");
                    }
                    builder = null;
                    break;
                    
                // For exchange accounts events are written only as note lines; other accounts get
                // an event row carrying the type and any custom label.
                case 11: // event
                    if (!TextUtils.isEmpty(data)) {
                        if (exchangeAccount)
                        {
                            String labelStr;
                            if (type == 0)
                                labelStr = label;
                            else
                                labelStr = CardUtils.getLabelName(res, mimeType, type);
                            
                            noteString.append(res.getString(R.string.label_event_day)).append(" ").append(labelStr).append(": ").append(data).append("\n");
                            continue; //not add now, just append to note
                        }
                        if (type == 0 && !TextUtils.isEmpty(label))      //user edit type
                        {
                            builder.withValue(CommonDataKinds.Event.LABEL, label);                         
                        }
                        builder.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                        builder.withValue(CommonDataKinds.Event.DATA, data);
                        builder.withValue(CommonDataKinds.Event.TYPE, type);
                        
                    }
                    else
                        builder = null;
                    break;
                // Unlisted kinds are skipped.
                default:
                    builder = null; //set it null
                }

                // Null here means the case chose not to insert; a non-null builder already carries
                // its MIMETYPE and values.
                if (builder != null)            
                {
                    operationList.add(builder.build());
                }
            }
        }
        
        
        if (cursor != null)
        {
            cursor.close();
        }
        
        //add non exchange account to note
        final ArrayList myOperations = account.buildOperations(noteString);
        // buildOperations receives noteString before the note text is read below, so anything it
        // appends there lands in the note; the builders it returns are appended in order after the
        // detail rows.
        if ( myOperations != null)
        {
            Iterator<ContentProviderOperation.Builder> itt = ((ArrayList<ContentProviderOperation.Builder>) myOperations).iterator();
        
            while (itt.hasNext())
            {
                operationList.add(itt.next().build());
            }
        }
        // Read only after every detail row and buildOperations have had their chance to append.
        final String noteCommit = noteString.toString();
        
        CardUtils.logInfo("", "account name:" + account.getDisplayName()+"," + exchangeAccount + ",note:" + noteCommit);
        
        // One note row holds all the collected lines, and it is built only when at least one line
        // exists.
        if (!TextUtils.isEmpty(noteCommit))
        {
            //insert notes request
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);           
            builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);

            builder.withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            builder.withValue(CommonDataKinds.Note.NOTE, noteCommit);

            operationList.add(builder.build());
        }
        
        // The preferred photo wins whenever it is non-empty; otherwise the DATA5 path, if any, is
        // used.
        if (!TextUtils.isEmpty(preferredPhotoPath))
        {
            photoPath = preferredPhotoPath;
        }
        
        if (!TextUtils.isEmpty(photoPath))
        {
            try
            {
                // A file that cannot be decoded gives a null bitmap, and the contact is saved
                // without a photo.
                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                if (bm != null)
                {
                    Bitmap destBm = CardUtils.scaleBitmap(bm, 1, 1);          
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 100; the bytes go into the photo row's PHOTO column.
                    destBm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] photoContent = baos.toByteArray();
                    
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
                    builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                    builder.withValue(Photo.PHOTO, photoContent);

                    operationList.add(builder.build());

                    // The scaled bitmap is recycled only after its bytes have been copied into the
                    // output stream.
                    destBm.recycle();
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        
        // Stays -1 when applyBatch throws a RemoteException or an OperationApplicationException.
        long retId = -1;
        try {
            ContentProviderResult[] backrefBundles = cr.applyBatch(ContactsContract.AUTHORITY,
                    operationList);
            // Result 0 belongs to the raw contact insert, so parsing its URI gives the new raw
            // contact's id.
            retId = ContentUris.parseId(backrefBundles[0].uri);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        
        return retId;
    }

    /**
     * Concatenates one vCard per selected id from CardUtils.buildVCard, writes them all at once,
     * and returns true only if the file write succeeds.
     */
    boolean writeVcf(String exportPath, ProgressReporter progress)
    {
        StringBuilder vcfString = new StringBuilder();
        for (int i = 0; i < selectedIds.size(); i++) // foreach person
        {
            // Each vCard is followed by CRLF, so consecutive cards are separated by a line break.
            vcfString.append(CardUtils.buildVCard(activity, (Long)selectedIds.get(i), false)).append("\r\n");
            
            // Reports i - 1 only when that is positive; with three ids the calls are 0, 1, 1,
            // followed by 3 after a successful write.
            progress.reportProgress(i - 1 > 0 ? i - 1 : i);
        }
        
        
        boolean result = false;
        String mystring = vcfString.toString();
        File file = new File(exportPath);
        FileWriter fw = null;
        try
        {
            // FileWriter creates or truncates the file and writes with the platform's default
            // charset.
            fw = new FileWriter(file);
            fw.write(mystring);
            fw.close();
            
            // The full count is reported only after the file is closed without error.
            progress.reportProgress(selectedIds.size());
            result = true;
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // Covers the case where the write threw before the explicit close.
            CardUtils.closeQuietly(fw);
        }
        
        return result;
    }

}
