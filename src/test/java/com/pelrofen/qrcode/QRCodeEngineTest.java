package com.pelrofen.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.bcr.ContactItem;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A card's QR code as QRCodeFactory makes it is read back as ViewImageActivity and BCRService read
 * a picture; a camera capture of a MECARD is read as BcrCaptureActivity does and parsed into the
 * items EditContactActivity and BCRService take.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeEngineTest {

    @Test
    public void cardQRCodeDecodesBackToTheCard() throws Exception {
        VCardBuilder builder = new VCardBuilder(-1073741824);
        HashMap<Integer, String> name = new HashMap<Integer, String>();
        name.put(Contacts.StructuredName.GIVEN_NAME, "Anna");
        name.put(Contacts.StructuredName.FAMILY_NAME, "Berg");
        builder.appendNameProperties(name);
        builder.appendPhone(2, null, "+46 70 123 45 67", true);
        builder.appendEmail(2, null, "anna@berg.se", false);
        builder.appendOrganization(1, null, "Berg AB", "Sales", "Manager", false);
        String vcard = builder.toString();

        Bitmap qr = QRCode_Engine.getInstance().createQRImageFromText(vcard);
        File file = File.createTempFile("card-qr", ".jpg");
        FileOutputStream os = new FileOutputStream(file);
        qr.compress(Bitmap.CompressFormat.JPEG, 80, os);
        os.close();
        QRCode_Engine engine = QRCode_Engine.getInstance();
        assertEquals(1, engine.decodeQRCodeFromFile(file.getPath()));
        file.delete();

        assertEquals(vcard, engine.getDecodeQRText());
        VCardEntry entry = engine.parseQRCodeAsVCard();
        assertEquals("Anna", entry.getGivenName());
        assertEquals("Berg", entry.getFamilyName());
        assertEquals(1, entry.getPhoneList().size());
        assertEquals(1, entry.getEmailList().size());
    }

    @Test
    public void mecardCaptureParsesIntoTypedItems() throws Exception {
        Bitmap qr = QRCode_Engine.getInstance().createQRImageFromText(
                "MECARD:N:Berg,Anna;TEL:+46701234567;EMAIL:anna@berg.se;ADR:Storgatan 1, Lund;;");
        QRCode_Engine engine = QRCode_Engine.getInstance();
        // An NV21 preview frame: the grey plane, then the colour plane at neutral.
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < w * h; i++) {
            frame[i] = (byte) (pixels[i] == Color.BLACK ? 16 : 235);
        }
        assertEquals(1, engine.decodeQRCodeFromRawData(frame, false, w, h));
        String text = engine.getDecodeQRText();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        assertEquals(1, engine.decodeQRCodeFromRawData(jpeg.toByteArray(), true, 0, 0));
        assertEquals(text, engine.getDecodeQRText());

        assertNull(engine.parseQRCodeAsVCard());
        StringBuilder items = new StringBuilder();
        for (ContactItem item : (ArrayList<ContactItem>) engine.parseQRCodeResult()) {
            items.append(item.getDefaultId()).append('=').append(item.getContent()).append('|');
        }
        assertEquals("1=Anna|2=Berg|3=+46701234567|7=anna@berg.se|11=%#%#%#%#Storgatan 1, Lund|",
                items.toString());
    }
}
