/*
 * Keeps the section hint in step with a CardPageFragment's ViewPager: while scrolling, it finds
 * the section whose first card falls on or before the current page and shows its key.
 */
package com.pelrofen.camcardhd.fragment;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Iterator;
import java.util.Set;

class CardPageScrollListener implements android.support.v4.view.ViewPager.OnPageChangeListener
{
    final CardPageFragment fragment;

    CardPageScrollListener(CardPageFragment frag)
    {
        this.fragment = frag;
    }

    @Override
    public void onPageSelected(int value)
    {

    }

    @Override
    public void onPageScrolled(int page, float offset, int offsetPixels)
    {
        String toShow = null;
        if (fragment.letterPositions != null)
        {
            Set<String> keys = fragment.letterPositions.keySet();
            Iterator<String> iter = keys.iterator();
            // Keys follow cursor order. The last key on an earlier page is kept, and the walk
            // stops at an exact page match or the first later page. Example: A=0, B=6, C=9 map to
            // pages 0, 1, 2; on page 1, A is kept, then B matches.
            while (iter.hasNext())
            {
                String key = iter.next();
                // four cards are shown on each page
                int pos = ((Integer) fragment.letterPositions.get(key)).intValue() / 4;
                if (pos == page)
                {
                    toShow = key;
                    break;
                } else if (pos < page)
                {
                    toShow = key;
                } else
                {
                    break;
                }
            }
        }
        
        // In sortMode 0 the keys are creation times in milliseconds, so the key is shown as a
        // date.
        if (fragment.sortMode == 0 && toShow != null)
        {
            toShow = DateFormat.format("yyyy-MM-dd", Long.parseLong(toShow)).toString();
        }
        if (!TextUtils.isEmpty(toShow))
        {
            if (fragment.lettersView != null
                && fragment.lettersView.getVisibility() == View.VISIBLE)
                fragment.lettersView.selectLetter(toShow);
            fragment.showHint(toShow, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int value)
    {

    }
}
