/*
 * Shows the cards in IntroCardsFragment.cardList as rows with a thumbnail, name, email and delete
 * button. Rows come from the intro_item layout and keep their child views in an IntroViewHolder
 * stored as the view's tag, so recycled rows skip findViewById. Each delete button uses the
 * fragment as its click listener and is tagged with the row's card id. getItemId reads that id
 * from cardList, not from the list passed to the constructor.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.List;

class IntroCardAdapter extends ArrayAdapter {

    final IntroCardsFragment fragment;

    public IntroCardAdapter(IntroCardsFragment fragment, Context context, int resId, int textViewResId,
            List objects) {
        super(context, resId, textViewResId, objects);
        this.fragment = fragment;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and given a holder; a recycled row reuses the holder already
        // set as its tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) fragment.getActivity()
                    .getSystemService("layout_inflater")).inflate(
                    R.layout.intro_item, null);
            ImageView headImage = (ImageView) convertView
                    .findViewById(R.id.intro_head);
            ImageView deleteButton = (ImageView) convertView
                    .findViewById(R.id.intro_delete);
            TextView nameText = (TextView) convertView
                    .findViewById(R.id.intro_name);
            TextView emailText = ((TextView) convertView
                    .findViewById(R.id.intro_email));
            convertView
                    .setTag(new IntroViewHolder(fragment, headImage, nameText, emailText, deleteButton));

        }

        IntroViewHolder holder = (IntroViewHolder) convertView.getTag();

        CardItem item = fragment.cardList.get(position);
        holder.nameText.setText(item.name);
        // An email that is null, empty or only whitespace shows the no-email hint instead.
        if ((item.email == null) || (item.email.trim().length() <= 0)) {
            holder.emailText.setText(R.string.c_textview_hint_no_email);
        } else {
            holder.emailText.setText(item.email);
        }

        ImageView deleteButton = holder.deleteButton;
        deleteButton.setOnClickListener(fragment);
        // The tag is the boxed Long card id, so a click on the button can be traced back to its
        // card.
        deleteButton.setTag(getItemId(position));

        ImageView headImage = holder.headImage;
        // The thumbnail is decoded on every bind, on the calling thread; a null result falls back
        // to the default small card image.
        Bitmap bitmap = CardUtils.loadCardThumbnail(fragment.getActivity(), item.imagePath, 0);
        if (bitmap == null) {
            headImage.setImageResource(R.drawable.card_default_small);
        } else {
            headImage.setImageBitmap(bitmap);
        }
        return convertView;
    }

    public long getItemId(int position) {
        return fragment.cardList.get(position).cardId;
    }
}
