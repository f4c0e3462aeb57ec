/*
 * Shows each imported card in a grid cell with its name, a checkbox that mirrors whether the
 * activity's selectedCards holds the card, and a card image loaded through the activity's bitmap
 * cache. Cells are recycled, so every call sets each of these again.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcardhd.fragment.CardItem;
import com.pelrofen.camcardhd.model.CardUtils;

class UnzipCardAdapter extends ArrayAdapter {
    final UnzipIntroCardActivity activity;

    public UnzipCardAdapter(UnzipIntroCardActivity activity, Context context,
            int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(
                    R.layout.grid_profile_data_layout, null);
        }
        CardItem item = (CardItem) getItem(position);
        TextView nameText = (TextView) view.findViewById(R.id.profile_name);
        nameText.setText(item.name);
        CheckedTextView checkBox = (CheckedTextView) view
                .findViewById(R.id.check_box);
        checkBox.setChecked(activity.selectedCards.contains(item));
        checkBox.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) view.findViewById(R.id.profile_card);

        // Clearing the bitmap and showing the processing hint keeps a recycled cell from showing
        // the previous card's image until the new load finishes.
        imageView.setBackgroundResource(R.drawable.ic_hint_processing);
        imageView.setImageBitmap(null);

        // initBitmapCache runs on every call. The item's website field serves both as the cache
        // key and, after CardUtils.baseDir, as the file path handed to the callback.
        activity.initBitmapCache();
        activity.bitmapCache.load(item.website, imageView,
                CardUtils.baseDir + item.website, activity.imageCallback);
        return view;
    }
}
