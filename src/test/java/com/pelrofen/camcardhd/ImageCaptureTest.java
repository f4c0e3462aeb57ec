package com.pelrofen.camcardhd;

import static com.pelrofen.camcardhd.CaptureTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.pelrofen.camcardhd.model.CaptureLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** A plain photo (CaptureImageActivity), and the back side: photo, then crop (DealImage). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTestSupport.CardCamera.class)
public class ImageCaptureTest {
    /** The main screen, which the camera is reached from. */
    private Activity home;

    @Before
    public void setUp() {
        host.Device.install();
        CaptureTestSupport.storage();
        home = CardDetailTest.mainScreen();
    }

    /** Takes a photo on the camera screen the intent opens; returns the screen's result. */
    private static Intent photo(Intent intent, byte[] picture) throws Exception {
        assertEquals(CaptureImageActivity.class.getName(), intent.getComponent().getClassName());
        CaptureTestSupport.CardCamera.picture = picture;
        CaptureImageActivity camera = Robolectric.buildActivity(CaptureImageActivity.class, intent)
                .setup().get();
        camera.surfaceChanged(CaptureTestSupport.surface(), 0, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.shutter_button).performClick();
        await(() -> camera.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        return shadowOf(camera).getResultIntent();
    }

    @Test
    public void plainPhotoComesBackAsAFile() throws Exception {
        CaptureLauncher.startCaptureForResult(home, 7);
        byte[] picture = CaptureTestSupport.cardOnTable();
        Intent result = photo(shadowOf(home).getNextStartedActivityForResult().intent, picture);
        assertArrayEquals(picture, Files.readAllBytes(new File(result.getData().getPath()).toPath()));
    }

    @Test
    public void backSideIsPhotographedThenTrimmedToTheCard() throws Exception {
        Activity back = Robolectric.buildActivity(CaptureBackSideImage.class).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(back).getNextStartedActivityForResult();
        Intent photo = photo(capture.intent, CaptureTestSupport.cardOnTable());
        shadowOf(back).receiveResult(capture.intent, Activity.RESULT_OK, photo);

        ShadowActivity.IntentForResult crop = shadowOf(back).getNextStartedActivityForResult();
        assertEquals(DealImage.class.getName(), crop.intent.getComponent().getClassName());
        DealImage deal = Robolectric.buildActivity(DealImage.class, crop.intent).setup().get();
        await(() -> deal.findViewById(R.id.deal_image_saveButton).isShown() ? true : null);
        deal.findViewById(R.id.deal_image_saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(deal).getResultCode());
        Intent trimmed = shadowOf(deal).getResultIntent();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(trimmed.getStringExtra("trimed_image_path"), size);
        assertEquals(600, size.outWidth, 10);
        assertEquals(350, size.outHeight, 10);
        assertTrue(new File(trimmed.getStringExtra("image_path")).exists());

        shadowOf(back).receiveResult(crop.intent, Activity.RESULT_OK, trimmed);
        assertTrue(back.isFinishing());
        assertEquals(trimmed, shadowOf(back).getResultIntent());
    }
}
