/*
 * Opens vCard files and encrypted card archives in UnzipIntroCardActivity the way another app
 * would, by resolving an ACTION_VIEW intent through the package manager. Each test then picks
 * cards, saves them and reads the contacts provider back. Background work goes to a paused
 * executor handed to EditTestSupport, so every step that starts work is followed by settle(),
 * which drains it before the assertions. save() presses Save and accepts the account dialog. It
 * returns the saved phone numbers sorted, which is how each test checks which cards were imported.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.GridView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A .vcf file or an introduced-card archive opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class UnzipIntroCardActivityTest {

    /**
     * Holds submitted background tasks until settle() runs them, so the test fixes the order of UI
     * steps and background work.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        EditTestSupport.setUp(background);
    }

    private void settle() {
        EditTestSupport.settle(background);
    }

    /**
     * Builds one vCard 3.0 entry with CRLF line ends and a single work phone; the tests tell cards
     * apart by that phone.
     */
    private static String vcard(String name, String phone) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + name + ";;;;\r\nFN:" + name + "\r\nTEL;TYPE=WORK:"
                + phone + "\r\nEND:VCARD\r\n";
    }

    /** Opens the file as another app would, through the manifest's filter. */
    private UnzipIntroCardActivity view(byte[] content, String fileName, String type) throws Exception {
        // Writes into the app cache directory and passes a file Uri, so the activity reads real
        // bytes under the given MIME type.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        // Resolving the intent, instead of naming the class, checks that the manifest filter
        // accepts this MIME type. An unmatched type makes resolveActivity return null, and this
        // line then throws a NullPointerException.
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.getComponentName());
        UnzipIntroCardActivity activity = Robolectric.buildActivity(UnzipIntroCardActivity.class, intent)
                .setup().get();
        settle();
        return activity;
    }

    /** Save, OK in the account chooser; returns the names of the saved cards. */
    private String save(UnzipIntroCardActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.save_done);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        settle();
        assertTrue(activity.isFinishing());
        // Rows with content_mimetype 2, ordered by data1, which holds the phone. The result is
        // those phones space-joined, such as 101 103.
        Cursor c = activity.getContentResolver().query(ContactsDataContract.CONTENT_URI,
                new String[] {"data1"}, "content_mimetype=2", null, "data1");
        StringBuilder phones = new StringBuilder();
        while (c.moveToNext()) {
            phones.append(c.getString(0)).append(' ');
        }
        c.close();
        return phones.toString().trim();
    }

    @Test
    public void threeCardVcfImportsTheChosenCards() throws Exception {
        // The first card gets an ORG line with company Co and department Dept, spliced in before
        // its END; the other two cards have none.
        UnzipIntroCardActivity activity = view((vcard("Ann Lee", "101").replace("END", "ORG:Co;Dept\r\nEND") + vcard("Bob Ray", "102")
                + vcard("Cy Tam", "103")).getBytes("UTF-8"), "three.vcf", "text/x-vcard");
        GridView grid = (GridView) activity.findViewById(R.id.intro_cards);
        assertEquals(3, grid.getAdapter().getCount());
        // Items 0 and 2 are toggled on, so the first and third cards (phones 101 and 103) are
        // saved and the middle one is not.
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(2);
        assertEquals("101 103", save(activity));
        // each chosen card also went to the phone's local account
        Cursor raw = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        // Two raw contacts show that only the two chosen cards were also written to the system
        // contacts.
        assertEquals(2, raw.getCount());
        raw.close();
        // a department without a title is the whole title
        Cursor org = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"data4"}, "data1='Co'", null, null);
        assertTrue(org.moveToFirst());
        // data4 of the organization row is its title column, and it holds the department because
        // the card had no title.
        assertEquals("Dept", org.getString(0));
        org.close();
    }

    /** The archive as introducing cards writes it: 8-byte length, zip, zero padding, AES/CBC. */
    @Test
    public void introducedCardArchiveImportsBack() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(zip);
        zipOut.putNextEntry(new ZipEntry("card1.vcf"));
        zipOut.write(vcard("Dee Ng", "104").getBytes("UTF-8"));
        zipOut.close();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Eight-byte zip length, then the zip, then zero bytes up to a multiple of 16, as
        // NoPadding CBC requires. For example, a 150-byte zip gives 158 bytes, and 158 % 16 = 14,
        // so 2 zeros are added. An exact multiple still gets a full 16-byte block, since 16 - 0 is
        // 16.
        plain.write(CardUtils.longToBytes(zip.size()));
        plain.write(zip.toByteArray());
        plain.write(new byte[16 - plain.size() % 16]);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Key and IV both come from Constants, so the activity has to decrypt with the same
        // values.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Constants.keyBytes, "AES"),
                new IvParameterSpec(Constants.blankBlock));
        // The .tar name and the application/x-tar type are what the manifest filter has to match
        // for archives.
        UnzipIntroCardActivity activity = view(cipher.doFinal(plain.toByteArray()),
                "Shared_Cards_1.tar", "application/x-tar");
        // back asks whether to give up the import; Cancel keeps the cards
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        // Cancel leaves the activity running with its parsed cards.
        assertFalse(activity.isFinishing());
        // Select-all replaces item clicks here; the archive holds a single card, phone 104.
        shadowOf(activity).clickMenuItem(R.id.select_all);
        assertEquals("104", save(activity));
    }
}
