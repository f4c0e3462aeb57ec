/*
 * Runs the rectangle recognition activity on a saved card image and checks what it returns. The
 * first test maps a rectangle from image pixels through the view's image matrix, sets it on the
 * selection view and recognises it. It then picks the first field type and waits until the
 * activity finishes with the type and text in its result intent. The second test passes a file
 * that is not an image and checks that the screen builds without its card view and still takes a
 * touch.
 */
package com.pelrofen.camcardhd;

import static com.pelrofen.camcardhd.CaptureTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.pelrofen.camcardhd.fragment.RectRecognizeFragment;
import com.pelrofen.camcardhd.view.ImageViewTouch;
import com.pelrofen.camcardhd.view.SelectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A rectangle chosen on the card image is recognised as the chosen field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectRecognizeTest {

    @Test
    public void chosenRectangleFillsThePhoneField() throws Exception {
        host.Device.install();
        CaptureTestSupport.storage();
        // Saves a rendered card to the storage prepared above and gets its path, used as both the
        // original and the trimmed image.
        String card = CaptureTestSupport.save(CaptureTestSupport.card(CaptureTestSupport.JOHN));
        // the extras the editor sends for its trimmed card image
        Intent intent = new Intent().putExtra("image_path", card).putExtra("trimed_image_path", card)
                .putExtra("contact_items_count", 0).putExtra("card_rotation", 0);
        Activity recog = Robolectric.buildActivity(RectRecognizeFragment.EditRectRecogActivity.class,
                intent).setup().get();
        ImageViewTouch image = (ImageViewTouch) recog.findViewById(R.id.card);
        SelectView select = (SelectView) recog.findViewById(R.id.rect);
        long t = SystemClock.uptimeMillis();
        // A cancel touch is dispatched before the selection is set, with t as both its down time
        // and event time.
        recog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0, 0, 0));

        // the third line of the 1000x560 card: "Tel: +1 555 0100" at y 320
        RectF line = new RectF(40, 270, 700, 340);
        // mapRect turns the line's image-pixel rectangle into view coordinates, the space the
        // selection view works in.
        image.getImageMatrix().mapRect(line);
        select.setRect(line);
        recog.findViewById(R.id.recognize).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(types).getView();
        // Picks row 0 of the type chooser; the result reports it as type 2.
        shadowOf(list).performItemClick(0);

        // await returns once the lambda yields non-null, here when the activity is finishing, so
        // the result is read only after it was set.
        await(() -> recog.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(recog).getResultCode());
        Intent result = shadowOf(recog).getResultIntent();
        assertEquals(2, result.getIntArrayExtra("rect_type")[0]);
        assertEquals("+1 555 0100", result.getStringExtra("rect_content"));
    }

    /** A trimmed image that is no picture leaves an empty screen that still takes touches. */
    @Test
    public void undecodableImageLeavesAnEmptyScreen() throws Exception {
        host.Device.install();
        CaptureTestSupport.storage();
        // A file holding plain text bytes, passed as both the original and the trimmed image.
        String note = CaptureTestSupport.save("not a picture".getBytes());
        Intent intent = new Intent().putExtra("image_path", note).putExtra("trimed_image_path", note);
        Activity recog = Robolectric.buildActivity(RectRecognizeFragment.EditRectRecogActivity.class,
                intent).setup().get();
        // No card view exists when the image cannot be decoded.
        assertNull(recog.findViewById(R.id.card));
        long t = SystemClock.uptimeMillis();
        // The touch must be handled without the card view; the test fails if it throws.
        recog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
