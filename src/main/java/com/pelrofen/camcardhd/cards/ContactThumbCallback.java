/*
 * Image-cache callback for the card images in grid cells. decode reads the profile image with the
 * stored rotation negated. onLoading shows the large processing hint. onLoaded shows the bitmap
 * or, if decoding gave null, the default card image.
 */
package com.pelrofen.camcardhd.cards;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.image.cache.ImageLoadCallback;

class ContactThumbCallback implements ImageLoadCallback {

    final ContactCursorAdapter host;

    ContactThumbCallback(ContactCursorAdapter host) {
        this.host = host;
    }

    @Override
    public Bitmap decode(Object info) {
        return loadLargeBitmap((ImageRequest) info);
    }

    public Bitmap loadLargeBitmap(ImageRequest request) {
        return CardUtils.decodeProfileImage(host.context, request.path, -request.rotation);

    }

    @Override
    public void onLoading(ImageView imgView) {
        imgView.setBackgroundResource(R.drawable.ic_hint_processing);
        imgView.setImageBitmap(null);
    }

    @Override
    public void onLoaded(Bitmap bitmap, ImageView imgView) {

        if (imgView == null) {
            return;
        }

        // Resource 0 removes the processing hint set in onLoading.
        imgView.setBackgroundResource(0);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {

            imgView.setImageResource(R.drawable.card_default);
        }
    }

}
