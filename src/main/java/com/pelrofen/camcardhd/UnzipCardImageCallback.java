/*
 * Decodes and places card images for the unzip activity's bitmap cache. decode turns the path
 * argument into a profile bitmap through CardUtils, and onLoaded swaps the placeholder background
 * for that bitmap.
 */
package com.pelrofen.camcardhd;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelrofen.image.cache.ImageLoadCallback;
import com.pelrofen.camcardhd.model.CardUtils;

class UnzipCardImageCallback implements ImageLoadCallback {
    final UnzipIntroCardActivity activity;

    UnzipCardImageCallback(UnzipIntroCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bitmap decode(Object objArg) {
        String url = (String) objArg;
        return loadBitmap(url);
    }

    public Bitmap loadBitmap(String url) {
        Bitmap bm = CardUtils.decodeProfileImage(activity, url, 0);
        return bm;
    }

    @Override
    public void onLoading(ImageView view) {
    }

    @Override
    public void onLoaded(Bitmap bm, ImageView view) {
        // A null bitmap or view leaves the processing placeholder set by the adapter in place.
        if (view == null || bm == null)
            return;
        view.setBackgroundResource(0);
        view.setImageBitmap(bm);
    }

}
