/*
 * Stand-in for the maker's native QR code engine, which is not available. It hands the work on to
 * ZXing (com.google.zxing:core): it draws a QR bitmap from text, decodes a QR code from an image
 * file, a JPEG or an NV21 preview frame, keeps the text of the last decode and parses that text as
 * a vCard or into ContactItems with the recognizer's type ids (1 first name, 2 last name, 3 work
 * phone, 4 home phone, 5 fax, 6 mobile, 7 e-mail, 8 web, 9 title, 10 company, 11 address, 13 note,
 * 14 IM, 17 nickname). Other text goes to the recognizer's signature parser.
 */
package com.pelrofen.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.android.bcr.BCREngine;
import com.android.bcr.ContactItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class QRCode_Engine {
    /** The side of the native engine's output image (QR_OUTPUT_IMAGE holds 854 x 854 bytes). */
    private static final int IMAGE_SIZE = 854;

    private static final QRCode_Engine INSTANCE = new QRCode_Engine();

    /** The text of the last decode, null when it found no code. */
    private String decodeText;

    public static QRCode_Engine getInstance() {
        return INSTANCE;
    }

    /** Returns a black-on-white QR code of the text in UTF-8, or null when the text is too long. */
    public Bitmap createQRImageFromText(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, IMAGE_SIZE, IMAGE_SIZE,
                    hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Returns 1 when a QR code was read, 0 when none was found, -1 when the image is unreadable. */
    public int decodeQRCodeFromFile(String path) {
        return decodeBitmap(BitmapFactory.decodeFile(path));
    }

    /** data is a JPEG when isJpeg is set, otherwise an NV21 preview frame of w x h. */
    public int decodeQRCodeFromRawData(byte[] data, boolean isJpeg, int w, int h) {
        if (data == null) {
            decodeText = null;
            return -1;
        }
        if (isJpeg) {
            return decodeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        return decode(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false));
    }

    public String getDecodeQRText() {
        return decodeText;
    }

    /** Returns null when the last decode is not a vCard. */
    public VCardEntry parseQRCodeAsVCard() {
        if (decodeText == null || !decodeText.trim().toUpperCase().startsWith("BEGIN:VCARD")) {
            return null;
        }
        return VCard.parseOneCard(decodeText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a MECARD, BIZCARD or similar contact, a web address, a phone number or an e-mail
     * address. An address goes whole into the street part of "country%#state%#city%#postcode%#street".
     * Returns null when the text is none of these.
     */
    public ArrayList parseQRCodeResult() {
        if (decodeText == null) {
            return null;
        }
        ArrayList items = new ArrayList();
        ParsedResult parsed = ResultParser.parseResult(
                new Result(decodeText, null, null, BarcodeFormat.QR_CODE));
        if (parsed instanceof AddressBookParsedResult) {
            AddressBookParsedResult card = (AddressBookParsedResult) parsed;
            if (card.getNames() != null && card.getNames().length > 0) {
                // ZXing gives "first last"; the last word is taken as the last name.
                String name = card.getNames()[0].trim();
                int space = name.lastIndexOf(' ');
                add(items, 1, space > 0 ? name.substring(0, space).trim() : name);
                add(items, 2, space > 0 ? name.substring(space + 1) : null);
            }
            String[] phones = card.getPhoneNumbers();
            for (int i = 0; phones != null && i < phones.length; i++) {
                String[] types = card.getPhoneTypes();
                add(items, phoneId(types != null && i < types.length ? types[i] : null), phones[i]);
            }
            addAll(items, 7, card.getEmails());
            addAll(items, 8, card.getURLs());
            add(items, 9, card.getTitle());
            add(items, 10, card.getOrg());
            String[] addresses = card.getAddresses();
            for (int i = 0; addresses != null && i < addresses.length; i++) {
                add(items, 11, addresses[i] == null ? null
                        : "%#%#%#%#" + addresses[i].replace('\n', ' ').trim());
            }
            add(items, 13, card.getNote());
            add(items, 14, card.getInstantMessenger());
            addAll(items, 17, card.getNicknames());
        } else if (parsed instanceof URIParsedResult) {
            add(items, 8, ((URIParsedResult) parsed).getURI());
        } else if (parsed instanceof TelParsedResult) {
            add(items, 3, ((TelParsedResult) parsed).getNumber());
        } else if (parsed instanceof EmailAddressParsedResult) {
            addAll(items, 7, ((EmailAddressParsedResult) parsed).getTos());
        }
        return items.isEmpty() ? null : items;
    }

    /** Lets the recognizer parse the last decode as signature text; null when it cannot. */
    public ArrayList recogSignatureWithQRText() {
        BCREngine engine = BCREngine.getInstance();
        if (engine == null || decodeText == null || !engine.recogSignature(decodeText)) {
            return null;
        }
        return engine.parseBcrResults();
    }

    private int decodeBitmap(Bitmap b) {
        if (b == null) {
            decodeText = null;
            return -1;
        }
        int w = b.getWidth(), h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        b.recycle();
        return decode(new RGBLuminanceSource(w, h, pixels));
    }

    private int decode(LuminanceSource source) {
        decodeText = null;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            decodeText = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    hints).getText();
            return 1;
        } catch (ReaderException e) {
            return 0;
        }
    }

    /** A FAX type is 5, CELL 6, HOME 4 and anything else a work phone, 3. */
    private static int phoneId(String type) {
        String t = type == null ? "" : type.toUpperCase();
        if (t.contains("FAX")) return 5;
        if (t.contains("CELL") || t.contains("MOBILE")) return 6;
        if (t.contains("HOME")) return 4;
        return 3;
    }

    private static void addAll(ArrayList items, int id, String[] contents) {
        for (int i = 0; contents != null && i < contents.length; i++) {
            add(items, id, contents[i]);
        }
    }

    private static void add(ArrayList items, int id, String content) {
        if (content == null || content.trim().length() == 0) {
            return;
        }
        ContactItem item = new ContactItem();
        item.mContent = content.trim();
        item.mDefaultId = (byte) id;
        item.isQRAddr = id == 11;
        items.add(item);
    }
}
