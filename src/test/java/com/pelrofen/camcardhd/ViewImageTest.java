package com.pelrofen.camcardhd;

import static com.pelrofen.camcardhd.CaptureTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.android.bcr.NativeLibDir;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** A picked image in the viewer: recognised as a card, or offered as a QR contact. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageTest {

    @Before
    public void setUp() {
        NativeLibDir.use();
        CaptureTestSupport.device();
    }

    /** The viewer as the main screen opens it for a gallery image, after a click on Recognise. */
    private static ViewImageActivity recognise(byte[] jpeg) throws Exception {
        Activity home = CardDetailTest.mainScreen();
        Uri picked = Uri.fromFile(new File(CaptureTestSupport.save(jpeg)));
        MainActivity.handleCaptureResult(home, new Intent().setData(picked), -1, false);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent)
                .setup().get();
        viewer.findViewById(R.id.recogCardBtn).performClick();
        return viewer;
    }

    @Test
    public void cardImageIsRecognisedAndGoesOnToTheCrop() throws Exception {
        ViewImageActivity viewer = recognise(CaptureTestSupport.card(CaptureTestSupport.JOHN));
        Intent deal = await(() -> shadowOf(viewer).getNextStartedActivity());
        assertEquals(DealImage.class.getName(), deal.getComponent().getClassName());
        assertEquals(7, deal.getIntExtra("edit_contact_from", 0));
    }

    @Test
    public void qrCardIsOfferedAsAQrContact() throws Exception {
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
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent deal = shadowOf(viewer).getNextStartedActivity();
        assertEquals(DealImage.class.getName(), deal.getComponent().getClassName());
        assertEquals(3, deal.getIntExtra("edit_contact_from", 0));
    }
}
