/*
 * Shows a dialog listing the chosen cards, lets the user remove some, and prepares an email that
 * introduces them. loadCards turns rows from the contacts data provider into one CardItem per
 * contact, and the adapter displays them; onClick removes entries from that same cardList.
 * packAndEncrypt writes a vCard per remaining card and zips it with the card's image files. It
 * then AES-encrypts the zip into a .tar file and records that file's path in emailFilePath.
 * sendEmail takes such a path and builds a share intent with that attachment and a plain-text
 * summary of the cards. setSelectedCards must be called before the dialog view is created, or the
 * list stays empty.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.Constants;
import com.pelrofen.camcard.provider.UuidGenerator;
import com.pelrofen.vcard.Contacts.StructuredName;
import com.pelrofen.vcard.VCardBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IntroCardsFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * One entry per contact, filled by loadCards; the adapter, onClick, packAndEncrypt, sendEmail
     * and buildCardText all read or change this same list.
     */
    ArrayList<CardItem> cardList = new ArrayList<CardItem>();

    private ListView listView;
    private IntroCardAdapter adapter;
    private CheckedTextView sendAllView;
    /**
     * Contact ids whose toString form is spliced into the SQL IN clause of loadCards, so the
     * elements must print as bare numbers.
     */
    private java.util.ArrayList selectedCards;
    /**
     * Path of the encrypted archive, set by packAndEncrypt once it reaches the encryption step.
     */
    String emailFilePath;

    public void setSelectedCards(java.util.ArrayList cards) {
        selectedCards = cards;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle only affects a dialog created after it, so it runs here, before onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.Theme_Light_Dialog_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(getActivity());
        builder.setPositiveButton(R.string.preview_intro_email,
                new PreviewEmailClickListener(this));
        // A null listener on cancel still dismisses the dialog, so the positive button is the only
        // way onward.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(createView());
        return builder.create();
    }

    public View createView() {
        View view = View.inflate(getActivity(), R.layout.intro_layout, null);
        view.findViewById(R.id.sendAllTextView).setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.introListView);
        sendAllView = (CheckedTextView) view.findViewById(R.id.sendAllTextView);
        sendAllView.setOnClickListener(this);
        // Cards are loaded before the adapter is built because the adapter is handed cardList
        // itself.
        loadCards();
        adapter = new IntroCardAdapter(this, getActivity(),
                R.layout.intro_item, R.id.intro_name, cardList);
        listView.setAdapter(adapter);

        return view;

    }

    /**
     * Runs one provider query for all selected contacts and folds its rows into cardList, one
     * CardItem per contact id; with no selection the list is left as it was.
     */
    private void loadCards() {
        if (selectedCards != null && !selectedCards.isEmpty()) {
            cardList.clear();
            Cursor cursor;
            String[] projection = new String[] {
                    "_id",
                    "contact_id", "content_mimetype",
                    "data1",
                    "data4",
                    "data6",
                    "data5",
            };
            // The id list becomes the IN clause by swapping brackets, e.g. a list printing as [3,
            // 7] gives contact_id in(3, 7); only the mimetypes read by the switch below are
            // fetched.
            cursor = getActivity().getContentResolver().query(
                    ContactsDataContract.CONTENT_URI,
                    projection,
                    "contact_id"
                            + " in"
                            + selectedCards.toString().replace("[", "(")
                                    .replace("]", ")")
                            + " AND content_mimetype IN (15,5,4,2,1,13,12) ",
                    null, "content_mimetype ASC ");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 1 is contact_id in the projection.
                    long cardId = cursor.getLong(1);
                    CardItem tempItem = new CardItem(cardId);
                    // A fresh CardItem is the lookup key, so finding an existing entry depends on
                    // how CardItem defines equals; an unmatched id starts a new entry.
                    int index = cardList.indexOf(tempItem);
                    CardItem item;
                    if (-1 != index) {
                        item = (CardItem) cardList.get(index);
                    } else {
                        item = tempItem;
                        cardList.add(item);
                    }

                    // Each row fills only the fields for its mimetype; a later row with the same
                    // contact and mimetype overwrites the earlier value.
                    switch (cursor.getInt(2)) {
                        case 1:
                            item.name = cursor.getString(3);
                            break;
                        case 2:
                            item.department = cursor.getString(3);
                            break;
                        case 4:
                            // This mimetype reads by column name instead of position: data6 goes
                            // into title and data4 into company.
                            item.title = cursor
                                    .getString(cursor
                                            .getColumnIndex("data6"));
                            item.company = cursor
                                    .getString(cursor
                                            .getColumnIndex("data4"));
                            break;
                        case 5:
                            item.email = cursor.getString(3);
                            break;
                        case 15:
                            item.address = cursor.getString(3);
                            break;
                        case 12:
                            item.website = cursor.getString(3);
                            // Column 6 is data5 in the projection.
                            item.imagePath = cursor.getString(6);
                            break;
                        case 13:
                            item.note = cursor.getString(3);
                            break;
                        default:
                            break;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intro_delete:
                // The delete view's tag must hold the card id as a Long, or the cast fails;
                // removal again relies on CardItem equality with a key built from that id.
                long id = (Long) v.getTag();
                CardItem temp = new CardItem(id);
                cardList.remove(temp);
                adapter.notifyDataSetChanged();
                // Removing the last card closes the dialog, since nothing is left to send.
                if (cardList.isEmpty()) {
                    dismiss();
                }
                break;
            case R.id.sendAllTextView:
                // The check state and the check drawable are switched together; sendEmail reads
                // only the checked state.
                if (sendAllView.isChecked()) {
                    sendAllView.setCheckMarkDrawable(R.drawable.pad_check_off);
                    sendAllView.setChecked(false);
                } else {
                    sendAllView.setCheckMarkDrawable(R.drawable.pad_check_on);
                    sendAllView.setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds an ACTION_SEND chooser whose subject names the sender and whose body lists the cards;
     * it attaches curEmailFilePath only when that is non-null.
     */
    void sendEmail(final String curEmailFilePath) {
        CardUtils.logInfo("IntroCardsFragment", "go2SendEmail");
        Context context = getActivity();
        // 获取我的名片的姓名
        long cardId = CardDataHelper.getDefaultMyCardId(context);
        // The app name stays the sender when there is no default card (id 0 or below) or that card
        // has no name row.
        String senderName = context.getString(R.string.app_name);
        if (cardId > 0) {
            Uri uri = ContentUris.withAppendedId(
                    ContactsDataContract.personUri, cardId);
            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[] { "data1" },
                    "content_mimetype = 1",
                    null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    senderName = cursor.getString(0);
                }
                cursor.close();
            }
        }

        String emailSubject = context.getString(R.string.intro_subject,
                senderName);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (sendAllView.isChecked()) {
            // One recipient slot per card, in list order; cards without an email get an empty
            // string, so the array keeps the length of cardList.
            int num = cardList.size();
            String[] to = new String[num];

            for (int i = 0; i < num; i++) {
                String email = ((CardItem) cardList.get(i)).email;
                if (email != null && email.trim().length() > 0) {
                    to[i] = email;
                } else {
                    to[i] = "";
                }
            }
            sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        } else {
            sendIntent.setData(Uri.parse("mailto:"));
        }
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        // 设置邮件格式
        sendIntent.setType("application/x-tar");

        if (curEmailFilePath != null) {
            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(curEmailFilePath)));
        }
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.c_intro_preview_email_body1) + "\n"
                        + buildCardText() + "\n"
                        + context.getString(R.string.c_intro_preview_email_body2));
        context.startActivity(Intent.createChooser(sendIntent,
                getText(R.string.email_selector)));

    }

    /**
     * Produces one block per card: a blank line, a name line (empty text when the name is null),
     * then a line for each of title, company, department and email that is non-empty.
     */
    private String buildCardText() {

        StringBuilder sb = new StringBuilder();
        if (cardList != null) {
            String nameTag = getString(R.string.name);
            String companyTag = getString(R.string.company);
            String positionTag = getString(R.string.jobtitle);
            String phoneTag = getString(R.string.phone);
            String emailTag = getString(R.string.email);
            for (Iterator iterator = cardList.iterator(); iterator.hasNext();) {
                CardItem cardItem = (CardItem) iterator.next();
                sb.append("\n");
                sb.append(nameTag + ": " + (cardItem.name == null ? ""
                        : cardItem.name) + "\n");

                if (!TextUtils.isEmpty(cardItem.title)) {
                    sb.append(companyTag + ": " + cardItem.title + "\n");
                }
                if (!TextUtils.isEmpty(cardItem.company)) {
                    sb.append(positionTag + ": " + cardItem.company + "\n");
                }
                if (!TextUtils.isEmpty(cardItem.department)) {
                    sb.append(phoneTag + ": " + cardItem.department + "\n");
                }
                if (!TextUtils.isEmpty(cardItem.email)) {
                    sb.append(emailTag + ": " + cardItem.email + "\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Produces the encrypted attachment in two passes. First, each card's vCard plus its website
     * and note files are zipped to CardUtils.introCardZipPath. Then that zip is read back and
     * written through an AES cipher into a timestamped .tar under baseDir. The callback gets the
     * index after each card and cardSize at the end. Returns false if the zip cannot be opened (a
     * toast is shown) or if any later step throws.
     */
    boolean packAndEncrypt(final ProgressCallback callback) {
        boolean result = false;
        final int cardSize = cardList.size();
        ZipOutputStream dos;
        try {
            dos = new ZipOutputStream(new FileOutputStream(
                    CardUtils.introCardZipPath));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.zip_file_fail,
                    Toast.LENGTH_LONG).show();
            CardUtils
                    .logException(
                            "IntroCardsFragment",
                            "intro,create zip file fail,error=" + e.getMessage(),
                            e);
            return result;
        }
        if (dos != null) {
            for (int i = 0; i < cardSize; i++) {
                // exportVcard stores the new .vcf path in card.group; if it fails, group keeps its
                // previous value, and addFileToZip skips a null path.
                exportVcard(i);
                CardItem card = (CardItem) cardList.get(i);
                addFileToZip(card.group, dos);
                // For these cards, website and note hold the file paths that loadCards read for
                // mimetypes 12 and 13.
                addFileToZip(card.website, dos);
                addFileToZip(card.note, dos);
                callback.onProgress(i);
            }
            CipherOutputStream cos = null;
            FileInputStream fis = null;
            try {
                // The zip must be finished and closed before it is reopened for reading below.
                dos.finish();
                dos.close();
                SecretKeySpec keySpec = new SecretKeySpec(Constants.keyBytes,
                        "AES");
                // NoPadding leaves block alignment to this method: the output is an 8-byte length,
                // then the zip bytes, then zeros up to a multiple of 16, so the zip's true length
                // can be recovered from the prefix.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec,
                        new IvParameterSpec(Constants.blankBlock));
                emailFilePath = CardUtils.baseDir + "Shared_Cards_"
                        + CardUtils.getTimestampString() + ".tar";
                cos = new CipherOutputStream(
                        new FileOutputStream(emailFilePath), cipher);
                fis = new FileInputStream(
                        CardUtils.introCardZipPath);
                // available() is taken as the zip's size; it becomes the 8-byte prefix and drives
                // the fill count.
                int number = fis.available();
                // zero bytes needed so that the 8-byte length prefix plus the zip fill whole 16-byte blocks
                int addByteNum = 16 - (number + 8) % 16;
                CardUtils.logError("IntroCardsFragment", "number=" + number
                        + " addByteNum=" + addByteNum);
                cos.write(CardUtils.longToBytes(number));
                int byteRead = 0;
                byte[] buffer = new byte[1024];
                while ((byteRead = fis.read(buffer)) != -1) {
                    cos.write(buffer, 0, byteRead);
                }
                // For a 100-byte zip, (100 + 8) % 16 is 12, so 4 zeros follow and the output is
                // 112 bytes; when the sum is already a multiple of 16 the count is 16 and this
                // guard writes nothing.
                if (addByteNum > 0 && addByteNum < 16) {
                    int i = 0;
                    byte[] addByte = new byte[addByteNum];
                    while (i < addByteNum) {
                        addByte[i] = (byte) 0x00;
                        i++;
                    }
                    cos.write(addByte);
                }
                cos.flush();
                cos.close();
                fis.close();
                // The final progress call uses cardSize, one past the last per-card index.
                callback.onProgress(cardSize);
                result = true;
            } catch (Exception e) {
                CardUtils.logException(
                        "IntroCardsFragment",
                        "intro fail,error=" + e.getMessage(), e);
            } finally {
                // Closing again here covers the exception path; on success the streams were
                // already closed above.
                CardUtils.closeQuietly(fis);
                CardUtils.closeQuietly(cos);
                CardUtils.closeQuietly(dos);
            }
        }
        return result;
    }

    /**
     * Copies one existing file into the zip under its base name only; null or absent paths are
     * skipped. Two files with the same base name make putNextEntry throw, and that IOException is
     * printed and the file left out.
     */
    private void addFileToZip(String filePath, ZipOutputStream dos) {
        if (filePath == null || dos == null) {
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            String entryName = file.getName();
            ZipEntry ze = new ZipEntry(entryName);
            FileInputStream fis = null;
            try {
                dos.putNextEntry(ze);
                fis = new FileInputStream(file);
                byte[] buffer = new byte[2048];
                int byteRead;
                while ((byteRead = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, byteRead);
                }
                fis.close();
                dos.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                CardUtils.closeQuietly(fis);
                try {
                    dos.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes card i's vCard to a uniquely named .vcf under baseDir and keeps that path in the
     * card's group field for packAndEncrypt; returns false on a write error and leaves group
     * unchanged.
     */
    private boolean exportVcard(int i) {
        boolean ret;
        CardItem carditem = (CardItem) cardList.get(i);
        String vcardString = buildVCard(carditem.cardId, getActivity()
                .getContentResolver(), carditem.phone);
        String tempCardVcfPath = CardUtils.baseDir + UuidGenerator.generateId()
                + ".vcf";
        FileWriter fw = null;
        try {
            fw = new FileWriter(tempCardVcfPath);
            fw.write(vcardString, 0, vcardString.length());
            fw.close();
            carditem.group = tempCardVcfPath;
            ret = true;
        } catch (FileNotFoundException e) {
            ret = false;
            e.printStackTrace();
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            CardUtils.closeQuietly(fw);
        }
        return ret;

    }

    /**
     * Reads every data row of one contact and feeds it to a VCardBuilder by mimetype, then adds
     * the card images with their rotation, and finally the contact's group ids. Image file names
     * and angles are held across rows and appended once after the loop, so when several rows share
     * mimetype 12 or 13 the last one wins.
     */
    public static String buildVCard(long personId,
            ContentResolver cntResolver, String phoneNumftring) {
        VCardBuilder vcardbuilder = new VCardBuilder(-1073741824);

        String frontPhoto = null;
        String backPhoto = null;
        int degree = 0;
        int degreeBack = 0;

        Uri mlocUri = ContentUris.withAppendedId(ContactsDataContract.personUri,
                personId);
        Cursor cursor = cntResolver.query(mlocUri, null, null, null, null);
        int idx_mine_type = cursor.getColumnIndex("content_mimetype");
        int idx_group_type = cursor.getColumnIndex("data2");
        int idx_group_label = cursor.getColumnIndex("data3");
        int idx_group_data = cursor.getColumnIndex("data1");
        int idx_is_primary = cursor.getColumnIndex("is_primary");

        while (cursor.moveToNext()) {
            int m_type = cursor.getInt(idx_mine_type);
            int g_type = cursor.getInt(idx_group_type);
            String g_ltabel = cursor.getString(idx_group_label);
            String g_ldata1 = cursor.getString(idx_group_data);
            // Any non-zero is_primary counts as primary.
            boolean isPrimary = (cursor.getInt(idx_is_primary) == 0) ? false
                    : true;

            CardUtils.logInfo("IntroCardsFragment", m_type + ":" + g_type + "\t"
                    + g_ltabel + "\t:" + g_ldata1);

            switch (m_type) {
                case 1:
                    String given_name = cursor.getString(cursor
                            .getColumnIndex("data2"));

                    String family_name = cursor.getString(cursor
                            .getColumnIndex("data3"));

                    String middle_name = cursor.getString(cursor
                            .getColumnIndex("data5"));

                    String phonetic_given_name = cursor.getString(cursor
                            .getColumnIndex("data6"));
                    String phonetic_family_name = cursor.getString(cursor
                            .getColumnIndex("data4"));

                    String display_name = cursor.getString(cursor
                            .getColumnIndex("data1"));

                    // Name parts go into one map, keyed by StructuredName constants and two
                    // literal keys, and are appended in a single call.
                    Map<Integer, String> nameParts = new HashMap<Integer, String>(
                            5);
                    nameParts.put(StructuredName.GIVEN_NAME, given_name);
                    nameParts.put(StructuredName.FAMILY_NAME, family_name);
                    nameParts.put(StructuredName.MIDDLE_NAME, middle_name);
                    nameParts
                            .put(8,
                                    phonetic_given_name);
                    nameParts.put(7,
                            phonetic_family_name);
                    nameParts.put(StructuredName.DISPLAY_NAME, display_name);

                    vcardbuilder.appendNameProperties(nameParts);
                    break;
                case 2:
                    vcardbuilder.appendPhone(g_type, g_ltabel, g_ldata1,
                            isPrimary);
                    break;
                case 3:
                    String street = cursor.getString(cursor
                            .getColumnIndex("data4"));
                    String poBox = cursor.getString(cursor
                            .getColumnIndex("data5"));
                    String extendedAddress = cursor.getString(cursor
                            .getColumnIndex("data6"));
                    String localaddress = cursor.getString(cursor
                            .getColumnIndex("data7"));
                    String postcode = cursor.getString(cursor
                            .getColumnIndex("data9"));
                    String region = cursor.getString(cursor
                            .getColumnIndex("data8"));
                    Map<Integer, String> addTemp = new HashMap<Integer, String>(
                            5);

                    addTemp.put(4, localaddress);
                    addTemp.put(3, extendedAddress);
                    addTemp.put(7, poBox);
                    addTemp.put(5, postcode);
                    addTemp.put(1, region);
                    addTemp.put(2, street);

                    vcardbuilder.appendPostal(g_type, g_ltabel, addTemp,
                            isPrimary);
                    break;
                case 5:
                    vcardbuilder.appendEmail(g_type, g_ltabel, g_ldata1,
                            isPrimary);
                    break;
                case 4:
                    String companyName = cursor.getString(cursor
                            .getColumnIndex("data6"));
                    String departmentName = cursor.getString(cursor
                            .getColumnIndex("data5"));
                    String titleName = cursor.getString(cursor
                            .getColumnIndex("data4"));

                    vcardbuilder.appendOrganization(g_type, g_ltabel,
                            companyName, departmentName, titleName,
                            isPrimary);

                    break;
                case 9:
                    String dataName = cursor.getString(cursor
                            .getColumnIndex("data1"));
                    vcardbuilder.appendNickName(dataName);
                    break;
                case 7:
                    vcardbuilder.appendWebsite(g_type, g_ltabel, g_ldata1);
                    break;
                case 15:

                    // Here data1 is a file path; the whole file is read into memory and embedded
                    // as the photo, and a read error is printed and the photo left out.
                    if (g_ldata1 != null) {
                        try {
                            File mFile = new File(g_ldata1);
                            FileInputStream mIn = new FileInputStream(mFile);
                            byte[] photo = new byte[(int) mFile.length()];
                            mIn.read(photo);
                            mIn.close();
                            CardUtils.logError("IntroCardsFragment", "read thumb"
                                    + photo.length);
                            vcardbuilder.appendPhoto(photo);
                            CardUtils.logInfo("IntroCardsFragment",
                                    "build photo over");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 6:
                    vcardbuilder.appendIm(g_type, g_ltabel, g_ldata1, isPrimary);
                    break;

                case 12:
                    // Only the file name of the image path is kept, with data4 as its rotation.
                    frontPhoto = CardUtils.getFileName(g_ldata1);
                    degree = cursor.getInt(cursor.getColumnIndex("data4"));
                    break;
                case 13:
                    backPhoto = CardUtils.getFileName(g_ldata1);
                    degreeBack = cursor.getInt(cursor.getColumnIndex("data4"));
                    break;
                case 8:
                    break;

                case 10:
                    vcardbuilder.appendSNS(g_type, g_ltabel, g_ldata1);
                    break;
                default:
                    break;
            }
        }
        cursor.close();
        vcardbuilder.appendCardPhoto(frontPhoto, backPhoto);
        vcardbuilder.appendAngle(degree);
        vcardbuilder.appendBackAngle(degreeBack);
        StringBuilder string = new StringBuilder();
        // Groups are found through the relationship table; personId is concatenated into the
        // selection.
        String selection = "_id IN (SELECT group_id FROM relationship WHERE contact_id="
                + personId + ")";

        Cursor csr = cntResolver.query(GroupsContract.CONTENT_URI,
                new String[] { "sync_gid" }, selection,
                null, null);

        // isLast keeps the separator off the end, e.g. gids a and b give "a,b"; with no groups an
        // empty string goes to appendGid.
        for (; csr.moveToNext();) {
            string.append(csr.getString(0));
            if (!csr.isLast()) {
                string.append(",");
            }
        }
        csr.close();

        vcardbuilder.appendGid(string.toString());
        return vcardbuilder.toString();
    }

}
