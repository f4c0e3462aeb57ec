/*
 * On page selection, syncs the activity's page indicator and primary page. Scroll callbacks are
 * ignored.
 */
package com.pelrofen.camcardhd;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener
{
	final CardsViewPagerActivity activity;
	
	PageChangeListener(CardsViewPagerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position)
	{
		// The page count is read again on every selection, so the indicator follows changes in the
		// adapter's count.
		activity.indicator.setPageCount(activity.pageListener.getCount());
		activity.indicator.setCurrentPage(position);
		// Receives both the new position and the activity's stored curPosition.
		activity.pageListener.setPrimaryPage(position, activity.curPosition);
	}
}
