/*
 * Exercises the camera and crop screens with native graphics and the CardCamera shadow, whose
 * shutter returns the bytes the test places in CardCamera.picture. photo() is the shared step: it
 * opens the camera screen from a given intent, reports a preview surface, presses the shutter and
 * waits for the screen to finish with a result. The back-side tests chain screens by hand. Each
 * started-for-result intent is used to build the next screen, and its result is fed back with
 * receiveResult, going from editor to CaptureBackSideImage to camera to DealImage and back.
 */
package com.pelrofen.camcardhd;

import static com.pelrofen.camcardhd.CaptureTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import com.pelrofen.camcardhd.model.CaptureLauncher;
import com.pelrofen.camcardhd.model.CardUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** A plain photo (CaptureImageActivity), and the back side: photo, then crop (DealImage). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTestSupport.CardCamera.class, qualifiers = "xlarge-land")
public class ImageCaptureTest {
    /** The main screen, which the camera is reached from. */
    private Activity home;

    /**
     * Device and storage are installed before the main screen is built; every test starts its flow
     * from that screen.
     */
    @Before
    public void setUp() {
        host.Device.install();
        CaptureTestSupport.storage();
        home = CardDetailTest.mainScreen();
    }

    /** Takes a photo on the camera screen the intent opens; returns the screen's result. */
    private static Intent photo(Intent intent, byte[] picture) throws Exception {
        // The intent must target CaptureImageActivity, and the picture is set on the shadow before
        // the screen is built so that the shutter returns these bytes.
        assertEquals(CaptureImageActivity.class.getName(), intent.getComponent().getClassName());
        CaptureTestSupport.CardCamera.picture = picture;
        CaptureImageActivity camera = Robolectric.buildActivity(CaptureImageActivity.class, intent)
                .setup().get();
        // Reports a 640 by 480 surface so the preview can start; the idle runs whatever that posts
        // before the shutter is pressed.
        camera.surfaceChanged(CaptureTestSupport.surface(), 0, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.shutter_button).performClick();
        // Waits until the camera screen is finishing, then requires RESULT_OK.
        await(() -> camera.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        return shadowOf(camera).getResultIntent();
    }

    @Test
    public void plainPhotoComesBackAsAFile() throws Exception {
        CaptureLauncher.startCaptureForResult(home, 7);
        byte[] picture = CaptureTestSupport.cardOnTable();
        Intent result = photo(shadowOf(home).getNextStartedActivityForResult().intent, picture);
        // The returned file must hold exactly the shutter's bytes.
        assertArrayEquals(picture, Files.readAllBytes(new File(result.getData().getPath()).toPath()));
    }

    /** A gallery's content address for the back side is copied, then trimmed to the card. */
    @Test
    public void pickedContentImageIsTrimmed() throws Exception {
        // Built without an intent, the back-side screen starts a picker at once. The scanned
        // file's content Uri is returned to it as the pick, and it must pass that same Uri as the
        // crop intent's data.
        Activity back = Robolectric.buildActivity(CaptureBackSideImage.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(back).getNextStartedActivityForResult();
        Uri picked = MediaStore.scanFile(home.getContentResolver(),
                new File(CaptureTestSupport.save(CaptureTestSupport.cardOnTable())));
        shadowOf(back).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(back).getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // The save button is only checked once it is shown, so the test waits for the crop screen
        // to display it before clicking.
        DealImage deal = Robolectric.buildActivity(DealImage.class, crop).setup().get();
        await(() -> deal.findViewById(R.id.deal_image_saveButton).isShown() ? true : null);
        deal.findViewById(R.id.deal_image_saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(deal).getResultCode());
    }

    /** From the editor: the back side is photographed, trimmed, and shown whole beside the front. */
    @Test
    public void backSideIsPhotographedThenTrimmedToTheCard() throws Exception {
        // The front side is a saved card image, given as both image_path and trimed_image_path.
        String front = CaptureTestSupport.save(CaptureTestSupport.card(CaptureTestSupport.JOHN));
        Intent edit = CardUtils.createEditIntent(home, true, -1, 2)
                .putExtra("image_path", front).putExtra("trimed_image_path", front);
        EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit)
                .setup().get();
        // a frame passes: the editor is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The back-side label opens a popup; choosing its camera item starts CaptureBackSideImage
        // for a result.
        editor.findViewById(R.id.edit_back_notelabel).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                menu.getMenu().findItem(R.id.add_from_camera));
        ShadowActivity.IntentForResult fromEditor = shadowOf(editor).getNextStartedActivityForResult();
        Activity back = Robolectric.buildActivity(CaptureBackSideImage.class, fromEditor.intent)
                .setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(back).getNextStartedActivityForResult();
        Intent photo = photo(capture.intent, CaptureTestSupport.cardOnTable());
        shadowOf(back).receiveResult(capture.intent, Activity.RESULT_OK, photo);

        // Once the photo comes back, CaptureBackSideImage must start DealImage to crop it.
        ShadowActivity.IntentForResult crop = shadowOf(back).getNextStartedActivityForResult();
        assertEquals(DealImage.class.getName(), crop.intent.getComponent().getClassName());
        DealImage deal = Robolectric.buildActivity(DealImage.class, crop.intent).setup().get();
        await(() -> deal.findViewById(R.id.deal_image_saveButton).isShown() ? true : null);
        deal.findViewById(R.id.deal_image_saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(deal).getResultCode());
        Intent trimmed = shadowOf(deal).getResultIntent();
        // Decoding bounds only reads the trimmed file's size without loading pixels; the crop must
        // be near 600 by 350, within 10 pixels, and the untrimmed image_path file must also exist.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(trimmed.getStringExtra("trimed_image_path"), size);
        assertEquals(600, size.outWidth, 10);
        assertEquals(350, size.outHeight, 10);
        assertTrue(new File(trimmed.getStringExtra("image_path")).exists());

        // Handing DealImage's result to the back-side screen makes it finish and pass the same
        // intent on.
        shadowOf(back).receiveResult(crop.intent, Activity.RESULT_OK, trimmed);
        assertTrue(back.isFinishing());
        assertEquals(trimmed, shadowOf(back).getResultIntent());

        // The editor takes that result as the back side; another second of idling lets it lay out
        // again.
        shadowOf(editor).receiveResult(fromEditor.intent, Activity.RESULT_OK, trimmed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the back is as wide as its trimmed card at the front's height
        View frontSide = editor.findViewById(R.id.front_container);
        View backSide = editor.findViewById(R.id.back_container);
        assertEquals(frontSide.getHeight(), backSide.getHeight());
        // For example, with a 600 by 350 crop shown at a height of 350, the expected width is 350
        // * 600 / 350 = 600; integer division and scaling are allowed 12 pixels.
        assertEquals(backSide.getHeight() * size.outWidth / size.outHeight, backSide.getWidth(), 12);
    }
}
