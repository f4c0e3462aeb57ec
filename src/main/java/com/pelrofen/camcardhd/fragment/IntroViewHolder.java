/*
 * Holds the four child views of one intro row so IntroCardAdapter can rebind a recycled row
 * without looking them up again; the adapter stores it as the row view's tag.
 */
package com.pelrofen.camcardhd.fragment;

import android.widget.ImageView;
import android.widget.TextView;

class IntroViewHolder {

    final IntroCardsFragment fragment;
    public ImageView headImage;
    public TextView nameText;
    public TextView emailText;
    public ImageView deleteButton;

    public IntroViewHolder(IntroCardsFragment fragment, ImageView headImage, TextView nameText, TextView emailText,
            ImageView deleteButton) {
        this.fragment = fragment;
        this.headImage = headImage;
        this.nameText = nameText;
        this.emailText = emailText;
        this.deleteButton = deleteButton;
    }
}
