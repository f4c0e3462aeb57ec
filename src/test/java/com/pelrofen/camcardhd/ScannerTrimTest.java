package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;

import com.pelrofen.scanner.ScannerEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The scanner steps of BCRService.detectCardBounds and DealImage (decode, detect, trim, enhance,
 * encode) on a photo of a white 300x175 card tilted on a dark table, with DealImage's
 * ScannerProgressListener drawing the straightening into the preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTrimTest {
    private static final int[] CARD = {120, 60, 408, 144, 359, 312, 71, 228};

    @Test
    public void trimsTheTiltedCardToItsStraightSize() throws Exception {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Path card = new Path();
        card.moveTo(CARD[0], CARD[1]);
        for (int i = 2; i < 8; i += 2) card.lineTo(CARD[i], CARD[i + 1]);
        card.close();
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);
        canvas.drawPath(card, white);
        File file = File.createTempFile("card", ".jpg");
        FileOutputStream os = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, os);
        os.close();
        String path = file.getPath();

        final List<String> messages = new ArrayList<String>();
        ScannerProgressListener listener = new ScannerProgressListener(
                new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what + ":" + msg.arg1)));
        Bitmap preview = BitmapFactory.decodeFile(path);
        listener.setBitmaps(preview.copy(Bitmap.Config.RGB_565, true), preview, CARD);
        ScannerEngine.setProcessListener(listener);

        int h = ScannerEngine.decodeImageS(path);
        int[] bound = new int[8];
        assertEquals(1, ScannerEngine.detectImageS(h, bound));
        for (int i = 0; i < 8; i++) assertEquals(CARD[i], bound[i], 6);
        ScannerEngine.trimImageS(h, bound);
        ScannerEngine.enhanceImageS(h, 1);
        ScannerEngine.encodeImageS(h, path, 80);
        ScannerEngine.releaseImageS(h);
        ScannerEngine.setProcessListener(null);

        int[] size = new int[2];
        assertEquals(0, ScannerEngine.calculateNewSize(640, 480, bound, size));
        Bitmap trimmed = BitmapFactory.decodeFile(path);
        assertEquals(size[0], trimmed.getWidth());
        assertEquals(size[1], trimmed.getHeight());
        assertEquals(300, size[0], 6);
        assertEquals(175, size[1], 6);
        assertTrue(Color.red(trimmed.getPixel(8, 8)) > 200);
        // The preview shows the card straightened over the whole frame at the end of the trim.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.contains("104:100") && messages.contains("105:100")
                && messages.contains("103:100"));
        assertTrue(Color.red(preview.getPixel(8, 8)) > 200);
        file.delete();
    }
}
