/*
 * Drives the capture screen from its entry points to the end of each path, with the shadow camera
 * delivering a drawn card a moment after the shutter. shoot opens the screen, starts its preview,
 * optionally switches to batch mode and presses the shutter. Each test then awaits the
 * asynchronous outcome: the crop screen and editor, a result for the calling application,
 * recognition services run one by one, or the failure dialog.
 */
package com.pelrofen.camcardhd;

import static com.pelrofen.camcardhd.CaptureTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.model.BCRService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Capture with the camera: single shot with recognition, crop and editor; batch; failure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTestSupport.CardCamera.class)
public class CaptureFlowTest {

    @Before
    public void setUp() {
        host.Device.install();
        // Each test starts with no app folders, which the failure test relies on to act as a fresh
        // install.
        CaptureTestSupport.storage();
    }

    /**
     * The camera screen as the main screen's add-card opens it, with its preview running, after
     * one shutter click.
     */
    private static BcrCaptureActivity shoot(byte[] picture, boolean batch) throws Exception {
        MainActivity home = CardDetailTest.mainScreen();
        shadowOf(home).clickMenuItem(R.id.main_add_card);
        // its sync-service binds count as started services
        shadowOf(home).clearStartedServices();
        return shoot(home, shadowOf(home).getNextStartedActivity(), picture, batch);
    }

    private static BcrCaptureActivity shoot(Activity from, Intent intent, byte[] picture,
            boolean batch) throws Exception {
        // The intent must resolve to the capture screen through the manifest, so the entry point
        // is checked before the activity is built directly.
        assertEquals(BcrCaptureActivity.class.getName(),
                from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The shadow camera reads this static field when the shutter fires, so it must be set
        // before the click.
        CaptureTestSupport.CardCamera.picture = picture;
        BcrCaptureActivity camera = Robolectric.buildActivity(BcrCaptureActivity.class, intent)
                .setup().get();
        // Reporting a 640x480 surface starts the preview, and idling the looper lets its posted
        // setup run before the shutter.
        camera.surfaceChanged(CaptureTestSupport.surface(), 0, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        if (batch) {
            View switcher = camera.findViewById(R.id.switcher);
            assertEquals(View.VISIBLE, switcher.getVisibility());
            long t = SystemClock.uptimeMillis();
            float bottom = switcher.getHeight();
            // The test uses a press and release at the switcher's bottom left edge, x 1 and y its
            // height, to move it to batch mode.
            switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, bottom, 0));
            switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, bottom, 0));
        }
        // The picture arrives later through a posted callback, so callers must await the outcome.
        camera.findViewById(R.id.shutter_button).performClick();
        return camera;
    }

    @Test
    public void capturedCardIsRecognisedCroppedAndOpenedInTheEditor() throws Exception {
        BcrCaptureActivity camera = shoot(CaptureTestSupport.card(CaptureTestSupport.JOHN), false);
        Intent deal = await(() -> shadowOf(camera).getNextStartedActivity());
        assertEquals(DealImage.class.getName(), deal.getComponent().getClassName());
        // The crop screen receives source 2 and passes the same value on to the editor.
        assertEquals(2, deal.getIntExtra("edit_contact_from", 0));
        // The camera screen finishes once it has handed the picture on.
        await(() -> camera.isFinishing() ? true : null);

        DealImage dealImage = Robolectric.buildActivity(DealImage.class, deal).setup().get();
        Intent edit = await(() -> shadowOf(dealImage).getNextStartedActivity());
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("edit_contact_from", 0));
        // Both the cropped and the original image files are written and non-empty before the
        // editor opens.
        assertTrue(new File(edit.getStringExtra("trimed_image_path")).length() > 0);
        assertTrue(new File(edit.getStringExtra("image_path")).length() > 0);

        EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit)
                .setup().get();
        View form = editor.getWindow().getDecorView();
        // Recognition fills the form in the background; once Smith shows as a field of its own,
        // the rest is checked, with the phone shown without its Tel: prefix.
        await(() -> CaptureTestSupport.shows(form, "Smith") ? true : null);
        for (String field : new String[] {"John", "Acme Widgets Inc.", "+1 555 0100",
                "john.smith@example.com"}) {
            assertTrue(field, CaptureTestSupport.shows(form, field));
        }
    }

    @Test
    public void newContactRequestGetsTheFieldsBack() throws Exception {
        // another application asks for a new contact
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A NEW_CONTACT request from another app returns the recognised fields as string-array
        // extras instead of opening the editor.
        BcrCaptureActivity camera = shoot(other, new Intent("com.pelrofen.bcr.NEW_CONTACT"),
                CaptureTestSupport.card(CaptureTestSupport.JOHN), false);
        await(() -> camera.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertArrayEquals(new String[] {"John Smith"}, result.getStringArrayExtra("Name"));
        assertArrayEquals(new String[] {"john.smith@example.com"}, result.getStringArrayExtra("Email"));
    }

    @Test
    public void batchCaptureAddsCardsThatTheServiceRecognises() throws Exception {
        BcrCaptureActivity camera = shoot(CaptureTestSupport.card(CaptureTestSupport.JOHN), true);
        // In batch mode each shot starts a recognition service instead of a screen, and the
        // shutter is enabled again at once.
        Intent first = await(() -> shadowOf(camera).getNextStartedService());
        // the camera is ready for the next card
        assertTrue(camera.findViewById(R.id.shutter_button).isEnabled());
        camera.findViewById(R.id.shutter_button).performClick();
        Intent second = await(() -> shadowOf(camera).getNextStartedService());
        // Each shot gets its own card row.
        assertTrue(first.getLongExtra("BCRService.cardId", -1) != second.getLongExtra("BCRService.cardId", -1));

        for (Intent service : new Intent[] {first, second}) {
            assertEquals(BCRService.class.getName(), service.getComponent().getClassName());
            long id = service.getLongExtra("BCRService.cardId", -1);
            // The card is in state 1 before its service runs; the service is started by hand here,
            // and the test waits for state 3.
            assertEquals(1, state(camera, id));
            assertTrue(new File(service.getStringExtra("BCRService.fileName")).exists());
            Robolectric.buildService(BCRService.class, service).create().startCommand(0, 1);
            await(() -> state(camera, id) == 3 ? true : null);
            // every row has a kind: the name (given name first, as written) and the e-mail
            Cursor c = camera.getContentResolver().query(ContactsDataContract.CONTENT_URI,
                    new String[] {"data1"}, "contact_id=? AND (content_mimetype IS NULL OR content_mimetype IN (1,5))",
                    new String[] {String.valueOf(id)}, "content_mimetype");
            assertEquals(2, c.getCount());
            // Because the rows are sorted by content_mimetype, the name row (1) comes before the
            // e-mail row (5).
            assertTrue(c.moveToFirst());
            assertEquals("John Smith", c.getString(0));
            assertTrue(c.moveToNext());
            assertEquals("john.smith@example.com", c.getString(0));
            c.close();
        }
    }

    private static int state(Activity a, long id) {
        // The card's row must exist; otherwise moveToFirst fails and getInt throws.
        Cursor c = a.getContentResolver().query(CardsContract.CONTENT_URI,
                new String[] {"recognize_state"}, "_id=?", new String[] {String.valueOf(id)}, null);
        c.moveToFirst();
        int state = c.getInt(0);
        c.close();
        return state;
    }

    @Test
    public void blankCardEndsInTheRecognitionFailedDialogWithManualEntry() throws Exception {
        // asked for by another application on a fresh install: no screen of the app made its folders
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        BcrCaptureActivity camera = shoot(other, new Intent("com.pelrofen.bcr.NEW_CONTACT"),
                CaptureTestSupport.card(), false);
        // A card with no text gives the failure dialog rather than a result.
        AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(camera.getString(R.string.regfailed_failed_prompt),
                shadowOf(dialog).getTitle().toString());
        // The neutral button opens the editor for manual entry with source 5 and the saved
        // picture, which exists even though no folders were made beforehand.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getIntExtra("edit_contact_from", 0));
        assertTrue(new File(edit.getStringExtra("image_path")).exists());
    }
}
