package com.pelrofen.camcardhd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelrofen.camcardhd.model.CardUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The device for the capture tests: mounted storage with room, one back camera whose picture is a
 * card drawn here, and a window surface for the preview.
 */
public class CaptureTestSupport {

    /** Robolectric's camera, delivering {@link #picture} a moment after takePicture as a device does. */
    @Implements(Camera.class)
    public static class CardCamera extends ShadowCamera {
        public static byte[] picture;
        @RealObject
        Camera real;

        @Implementation
        protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
            new Handler(Looper.getMainLooper()).post(() -> {
                shutter.onShutter();
                jpeg.onPictureTaken(picture, real);
            });
        }
    }

    /** None of the app's folders that an earlier test made (the sandbox's storage is shared). */
    public static void storage() {
        delete(new File(CardUtils.baseDir));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** A white card with one line of text per argument (none: a blank card). */
    public static byte[] card(String... lines) {
        Bitmap card = Bitmap.createBitmap(1000, 560, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(44);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 60, 100 + i * 110, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    /** A photo of a 600x350 white card lying on a dark table. */
    public static byte[] cardOnTable() {
        Bitmap photo = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(200, 175, 800, 525, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        canvas.drawText("Back side", 260, 300, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    public static final String[] JOHN = {"John Smith", "Acme Widgets Inc.", "Tel: +1 555 0100",
            "john.smith@example.com"};

    public static String save(byte[] jpeg) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        return file.getPath();
    }

    /** The window's surface for the camera preview. */
    public static SurfaceHolder surface() {
        final Surface surface = Shadow.newInstanceOf(Surface.class);
        return new SurfaceHolder() {
            public void addCallback(Callback callback) {}
            public void removeCallback(Callback callback) {}
            public boolean isCreating() { return false; }
            public void setType(int type) {}
            public void setFixedSize(int width, int height) {}
            public void setSizeFromLayout() {}
            public void setFormat(int format) {}
            public void setKeepScreenOn(boolean screenOn) {}
            public Canvas lockCanvas() { return null; }
            public Canvas lockCanvas(Rect dirty) { return null; }
            public void unlockCanvasAndPost(Canvas canvas) {}
            public Rect getSurfaceFrame() { return new Rect(0, 0, 640, 480); }
            public Surface getSurface() { return surface; }
        };
    }

    /** Whether a text view under root shows text. */
    public static boolean shows(android.view.View root, String text) {
        if (root instanceof android.widget.TextView) {
            return text.equals(((android.widget.TextView) root).getText().toString());
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the background work gives a result (3 min at most: the first OCR of a run loads the engine's data). */
    public static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 1800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = result.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        fail("timed out");
        return null;
    }
}
