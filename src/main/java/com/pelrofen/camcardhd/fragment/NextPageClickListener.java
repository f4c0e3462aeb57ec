/*
 * Moves the guide pager forward one page when a guide page is tapped, using the position saved
 * when that page was built.
 */
package com.pelrofen.camcardhd.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

class NextPageClickListener implements View.OnClickListener {

    final GuidePagerAdapter adapter;
    final int position;
    final ViewGroup container;

    NextPageClickListener(GuidePagerAdapter adapter, int position, ViewGroup container) {
        this.adapter = adapter;
        this.position = position;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        // Guards the last page: with a count of 3, taps at positions 0 and 1 move on, while
        // position 2 would do nothing.
        if (position + 1 < adapter.getCount()) {
            // move the pager on to the next page
            ((ViewPager) container).setCurrentItem(position + 1, true);
        }
    }
}
