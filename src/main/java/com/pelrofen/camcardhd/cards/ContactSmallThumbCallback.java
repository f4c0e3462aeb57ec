/*
 * Image-cache callback for the logos in list rows. decode loads a thumbnail through CardUtils.
 * onLoading shows the small processing hint. onLoaded shows either the bitmap on the card
 * background or the default small card image.
 */
package com.pelrofen.camcardhd.cards;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.image.cache.ImageLoadCallback;

class ContactSmallThumbCallback implements ImageLoadCallback {

    final ContactCursorAdapter host;

    ContactSmallThumbCallback(ContactCursorAdapter host) {
        this.host = host;
    }

    @Override
    public Bitmap decode(Object info) {
        return loadSmallBitmap((ImageRequest) info);
    }

    public Bitmap loadSmallBitmap(ImageRequest request) {
        // The stored rotation is passed negated. For example, a request with rotation 90 loads
        // with -90.
        return CardUtils.loadCardThumbnail(host.context, request.path, -request.rotation);

    }

    @Override
    public void onLoading(ImageView imgView) {
        imgView.setBackgroundResource(R.drawable.ic_hint_processing_small);
        imgView.setImageBitmap(null);
    }

    @Override
    public void onLoaded(Bitmap bitmap, ImageView imgView) {

        // A null target view is ignored, so nothing is drawn.
        if (imgView == null) {
            return;
        }

        // The processing hint from onLoading is cleared first. Only a real bitmap then gets the
        // card background.
        imgView.setBackgroundDrawable(null);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
            imgView.setBackgroundResource(R.drawable.home_card_bg);
        } else {

            imgView.setImageResource(R.drawable.card_default_small);
        }
    }

}
