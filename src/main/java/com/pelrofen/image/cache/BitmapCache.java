package com.pelrofen.image.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Decodes bitmaps off the main thread and keeps them in an LRU cache bounded by bytes. load is
 * called on the main thread; a recycled view only gets the bitmap of its latest request.
 */
public class BitmapCache {

    private final LruCache<Object, Bitmap> cache;

    private final WeakHashMap<ImageView, Object> pending = new WeakHashMap<ImageView, Object>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BitmapCache(int maxBytes) {
        cache = new LruCache<Object, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(Object key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void load(final Object key, final ImageView view, final Object request,
            final ImageLoadCallback callback) {
        // Nothing to load without a key (an imported card without a card image): the view keeps
        // its placeholder.
        if (key == null) {
            pending.remove(view);
            return;
        }
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            pending.remove(view);
            callback.onLoaded(bitmap, view);
            return;
        }
        pending.put(view, key);
        callback.onLoading(view);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                final Bitmap decoded = callback.decode(request);
                if (decoded != null) {
                    cache.put(key, decoded);
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (key.equals(pending.get(view))) {
                            pending.remove(view);
                            callback.onLoaded(decoded, view);
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops every cached bitmap; decodes still running are not delivered.
     */
    public void release() {
        pending.clear();
        cache.evictAll();
    }
}
