/*
 * Builds the three pages of the first-run guide pager: two picture-and-text pages that move to the
 * next page when tapped, then a login page whose buttons report to GuideWithLoginFragment. Pages
 * are inflated on demand in instantiateItem and added to the container, and destroyItem removes
 * them and clears their image. Building the login page also turns the setting_guide preference
 * off. The downgrade link appears only when the fragment's hasExistingDb flag is set.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;

class GuidePagerAdapter extends PagerAdapter {

    final GuideWithLoginFragment fragment;

    GuidePagerAdapter(GuideWithLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the inflated view itself, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView;
        // With a count of 3, positions 0 and 1 get guide pages and position 2 gets the login page.
        if (position < getCount() - 1) {
            itemView = View.inflate(fragment.getActivity(), R.layout.guide_page_item, null);
            ImageView guideImage = (ImageView) itemView.findViewById(R.id.guide_img);
            TextView guideText = (TextView) itemView.findViewById(R.id.guide_text);
            switch (position) {
                case 0:
                    guideImage.setImageResource(R.drawable.guide1);
                    guideText.setText(R.string.c_laucher_guide_text1);
                    break;
                case 1:
                    guideImage.setImageResource(R.drawable.guide2);
                    guideText.setText(R.string.c_laucher_guide_text2);
                    break;
                default:
                    break;
            }
            // Each page gets its own listener holding its position and the container, which that
            // listener casts to ViewPager when tapped.
            itemView.setOnClickListener(new NextPageClickListener(this, position, container));
        } else {
            itemView = View.inflate(fragment.getActivity(), R.layout.laucher_login, null);
            itemView.findViewById(R.id.btn_login).setOnClickListener(fragment);
            itemView.findViewById(R.id.btn_register).setOnClickListener(fragment);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
            // The flag is written only while it is still true, so after the login page has been
            // built once the preference stays false.
            if (preferences.getBoolean("setting_guide", true)) {
                preferences.edit().putBoolean("setting_guide", false).commit();
            }
            if (fragment.hasExistingDb) {
                TextView downgradeText = (TextView) itemView.findViewById(R.id.downgrade);
                // The empty anchor only makes the label look like a link; the tap is handled by
                // the fragment through the click listener set below.
                downgradeText.setText(Html.fromHtml("<a href=\"\">" + fragment.getString(R.string.a_link_down_grade) + "</a>"));
                downgradeText.setOnClickListener(fragment);
                downgradeText.setVisibility(View.VISIBLE);
            }
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        View itemView = (View) object;
        // Only guide pages contain guide_img; on the login page this lookup returns null and the
        // page is simply removed.
        ImageView guideImage = (ImageView) itemView.findViewById(R.id.guide_img);
        if (guideImage != null) {
            // Clearing the image drops the view's reference to its bitmap as the page is torn
            // down.
            guideImage.setImageBitmap(null);
        }
        ((ViewGroup) container).removeView(itemView);
    }
}
