/*
 * Keeps an Indicator in step with a ViewPager by passing each newly selected page position to
 * setCurrentPage. Scroll offsets and scroll-state changes are ignored, so the indicator moves only
 * when a new page is selected, not while the user drags.
 */
package com.pelrofen.camcardhd.fragment;

import android.support.v4.view.ViewPager;

import com.pelrofen.camcardhd.view.Indicator;

class IndicatorPageListener implements ViewPager.OnPageChangeListener {

    final GuideWithLoginFragment fragment;
    final Indicator indicator;

    IndicatorPageListener(GuideWithLoginFragment fragment, Indicator indicator) {
        this.fragment = fragment;
        this.indicator = indicator;
    }

    @Override
    public void onPageSelected(int position) {
        indicator.setCurrentPage(position);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int oldState) {
    }
}
