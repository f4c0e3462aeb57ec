package com.pelrofen.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    /** Decodes a 10x10 ARGB bitmap (400 bytes) per request, recording the threads used. */
    static class ThumbCallback implements ImageLoadCallback {
        final List<Thread> decodeThreads = new ArrayList<Thread>();
        Thread loadedThread;
        Bitmap loaded;

        public synchronized Bitmap decode(Object request) {
            decodeThreads.add(Thread.currentThread());
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        public void onLoading(ImageView view) {
        }

        public void onLoaded(Bitmap bitmap, ImageView view) {
            loadedThread = Thread.currentThread();
            loaded = bitmap;
        }
    }

    private Bitmap load(BitmapCache cache, String key, ThumbCallback callback) throws Exception {
        callback.loaded = null;
        cache.load(key, new ImageView(RuntimeEnvironment.getApplication()), key, callback);
        for (int i = 0; i < 500 && callback.loaded == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback.loaded;
    }

    @Test
    public void decodesOffMainThreadAndDeliversOnMainThread() throws Exception {
        ThumbCallback callback = new ThumbCallback();
        BitmapCache cache = new BitmapCache(5880000);
        Bitmap first = load(cache, "0-0-a.jpg", callback);
        assertNotSame(Looper.getMainLooper().getThread(), callback.decodeThreads.get(0));
        assertSame(Looper.getMainLooper().getThread(), callback.loadedThread);
        assertSame(first, load(cache, "0-0-a.jpg", callback));
        assertEquals(1, callback.decodeThreads.size());
    }

    @Test
    public void evictsLeastRecentlyUsedBySize() throws Exception {
        ThumbCallback callback = new ThumbCallback();
        BitmapCache cache = new BitmapCache(800);
        load(cache, "a", callback);
        load(cache, "b", callback);
        load(cache, "a", callback);
        load(cache, "c", callback);
        load(cache, "a", callback);
        assertEquals(3, callback.decodeThreads.size());
        load(cache, "b", callback);
        assertEquals(4, callback.decodeThreads.size());
    }
}
