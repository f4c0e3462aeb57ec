/*
 * Feeds images through the gallery path of the my-cards screen into ViewImageActivity, then checks
 * where recognition sends them. Native graphics mode makes JPEG encoding and decoding run for
 * real. pick() delivers a file Uri as the gallery result. recognise() builds the viewer from the
 * intent that follows and presses Recognise. A card photo leads to DealImage with
 * edit_contact_from 7, a QR image brings up a QR dialog whose OK leads to DealImage with 3, and a
 * PNG is refused before any viewer starts.
 */
package com.pelrofen.camcardhd;

import static com.pelrofen.camcardhd.CaptureTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** A picked image in the viewer: recognised as a card, or offered as a QR contact. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageTest {

    @Before
    public void setUp() {
        host.Device.install();
        CaptureTestSupport.storage();
    }

    /** My cards, from the main screen, after the gallery handed them the picked file. */
    private static Activity pick(File picked) {
        Activity cards = CardDetailTest.myCards();
        cards.onOptionsItemSelected(new RoboMenuItem(R.id.add_card_gallery));
        // The result is returned to whatever intent the menu item started; its target is not
        // checked here.
        shadowOf(cards).receiveResult(shadowOf(cards).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return cards;
    }

    /** The viewer as my cards open it for a gallery image, after a click on Recognise. */
    private static ViewImageActivity recognise(byte[] jpeg) throws Exception {
        Intent intent = shadowOf(pick(new File(CaptureTestSupport.save(jpeg)))).getNextStartedActivity();
        // Built from the intent that my cards started after the gallery result, so the viewer gets
        // the same extras and data.
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent)
                .setup().get();
        viewer.findViewById(R.id.recogCardBtn).performClick();
        return viewer;
    }

    @Test
    public void cardImageIsRecognisedAndGoesOnToTheCrop() throws Exception {
        ViewImageActivity viewer = recognise(CaptureTestSupport.card(CaptureTestSupport.JOHN));
        // The next started activity is read through await rather than at once, since it may appear
        // only after the click returns.
        Intent deal = await(() -> shadowOf(viewer).getNextStartedActivity());
        assertEquals(DealImage.class.getName(), deal.getComponent().getClassName());
        assertEquals(7, deal.getIntExtra("edit_contact_from", 0));
    }

    @Test
    public void pickedPngIsRefused() throws Exception {
        File jpeg = new File(CaptureTestSupport.save(CaptureTestSupport.card()));
        // Only the extension changes while the bytes stay JPEG, so the refusal rests on the .png
        // name alone.
        File png = new File(jpeg.getPath().replace(".jpg", ".png"));
        jpeg.renameTo(png);
        Activity cards = pick(png);
        assertEquals(cards.getString(R.string.file_format_error), ShadowToast.getTextOfLatestToast());
        // After the refusal, no viewer intent is started.
        assertNull(shadowOf(cards).getNextStartedActivity());
    }

    @Test
    public void qrCardIsOfferedAsAQrContact() throws Exception {
        // A 400x400 QR code carrying a vCard, drawn pixel by pixel into a bitmap and saved as JPEG
        // at quality 95, so it goes through the same path as a photo.
        BitMatrix m = new QRCodeWriter().encode("BEGIN:VCARD\nVERSION:3.0\nN:Smith;John\n"
                + "FN:John Smith\nEMAIL:john.smith@example.com\nEND:VCARD", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                qr.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

        ViewImageActivity viewer = recognise(jpeg.toByteArray());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.recognize_qrcode_title),
                shadowOf(dialog).getTitle().toString());
        // OK on the QR dialog; the looper is idled so the posted start happens. DealImage must
        // then get source 3, unlike the 7 of a recognised card.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent deal = shadowOf(viewer).getNextStartedActivity();
        assertEquals(DealImage.class.getName(), deal.getComponent().getClassName());
        assertEquals(3, deal.getIntExtra("edit_contact_from", 0));
    }
}
