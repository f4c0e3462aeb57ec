/*
 * Adapter listing card templates loaded from the card.zip asset through CardRenderer. Every
 * template is rendered with the same VCardEntry. The constructor sizes the preview from the screen
 * and loads the templates. getView then renders a scaled bitmap for each position, and
 * createLargeBitmap renders the same template at 640x384.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.cardrender.CardRenderer;
import com.pelrofen.template.Template;
import com.pelrofen.vcard.VCardEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CardImageAdapter extends BaseAdapter {

    Context context;

    VCardEntry entry;

    public List items;

    int width;
    int height;

    public CardImageAdapter(Context context, VCardEntry entry) {
        this.context = context;
        this.entry = entry;
        final Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // In portrait the width is the screen width minus 200 px. In landscape it is (screen width
        // minus 80 dp) times 3/7, minus 60. For example, 1280 px at density 1 gives 1200*3/7-60,
        // which is 454.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            width = dm.widthPixels - 200;
        } else {
            width = (int) ((dm.widthPixels - 80 * dm.density) * 3 / 7 - 60);
        }
        // The height keeps the 640:384 ratio of the large render. For example, width 454 gives
        // 454*384/640 = 272 after integer division.
        height = width * 384 / 640;

        try {
            CardRenderer.load(null, context.getAssets().open("card.zip"));
            items = CardRenderer.getTemplates();
        } catch (IOException e) {
            e.printStackTrace();
            items = new ArrayList();
        }

        setEntry(entry);
    }

    public void setEntry(VCardEntry entry) {
        this.entry = entry;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    public Bitmap createLargeBitmap(int position) {
        // Both render methods lock the adapter, so calls through them run one at a time with the
        // shared entry.
        synchronized (this) {
            return CardRenderer.renderScaled(640, 384, entry, (Template) items.get(position));
        }

    }

    public Bitmap createScaledBitmap(int position) {
        synchronized (this) {
            return CardRenderer.renderScaled(width, height, entry, (Template) items.get(position));
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.square);
        }

        // A new bitmap is rendered on every getView call, even when the view is recycled.
        imageView.setImageBitmap(createScaledBitmap(position));
        return imageView;
    }

}
