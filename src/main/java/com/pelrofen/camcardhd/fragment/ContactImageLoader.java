/*
 * Supplies contact photos to the image cache. decode treats the cache key as a contact id and
 * fetches the bitmap through the fragment's loadContactPhoto. onLoading shows a grey portrait
 * placeholder, and onLoaded swaps in the result.
 */
package com.pelrofen.camcardhd.fragment;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.image.cache.ImageLoadCallback;

class ContactImageLoader implements ImageLoadCallback {

    final ImportLocalContactsFragment fragment;

    ContactImageLoader(ImportLocalContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Bitmap decode(Object object) {
        return queryBitmap((Long) object);
    }

    public Bitmap queryBitmap(Long contactId) {
        return fragment.loadContactPhoto(contactId);
    }

    @Override
    public void onLoading(ImageView imageView) {
        imageView.setImageResource(R.drawable.portrait_gray_seqare);
    }

    @Override
    public void onLoaded(Bitmap bitmap, ImageView imageView) {
        // A null bitmap leaves the placeholder in place.
        if (null != bitmap && null != imageView) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
