package com.pelrofen.image.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Callbacks of BitmapCache.load. decode runs on a worker thread; onLoading and onLoaded run on
 * the main thread.
 */
public interface ImageLoadCallback {

    Bitmap decode(Object request);

    void onLoading(ImageView view);

    void onLoaded(Bitmap bitmap, ImageView view);
}
