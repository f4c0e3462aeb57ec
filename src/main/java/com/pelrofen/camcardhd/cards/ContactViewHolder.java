package com.pelrofen.camcardhd.cards;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one card row, kept as the row's tag. type 1 is a list row, 2 a grid cell; a grid
 * cell has no company, job or separator view (null).
 */
class ContactViewHolder {

    final ContactCursorAdapter adapter;
    int type;
    ImageView photoView;
    ImageView stateView;
    TextView nameView;
    TextView companyView;
    TextView jobView;
    CheckedTextView checkBox;
    View separatorView;

    ContactViewHolder(ContactCursorAdapter adapter, int type, ImageView photoView,
            ImageView stateView, TextView nameView, TextView companyView, TextView jobView,
            CheckedTextView checkBox, View separatorView) {
        this.adapter = adapter;
        this.type = type;
        this.photoView = photoView;
        this.stateView = stateView;
        this.nameView = nameView;
        this.companyView = companyView;
        this.jobView = jobView;
        this.checkBox = checkBox;
        this.separatorView = separatorView;
    }
}
