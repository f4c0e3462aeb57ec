/*
 * Pages through the cards of a cursor, one card per page, and builds a ProfileImagePanel for each
 * page. Each panel is kept in a position-keyed map so that page changes can reach the panels of
 * the previous and current page. A pending request, given as a type and a position through
 * setRequest, is applied once to that page when it is built and then cleared. getItemPosition
 * returns POSITION_NONE, so notifyDataSetChanged rebuilds every page.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.fragment.ProfileImagePanel;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.HashMap;

public class CardDetailPagerAdapter extends PagerAdapter {

    /**
     * Maps a page position to its ProfileImagePanel. Entries are added in instantiateItem and
     * removed in destroyItem.
     */
    protected HashMap fragments = new HashMap();
    /**
     * This is the page last made primary. It stays -1 until setPrimaryPage is first called.
     */
    private int primaryPosition = -1;
    protected Context context;
    protected Cursor cursor;
    /**
     * A value of -1 means no request is pending.
     */
    protected int requestType = -1;
    protected int requestPosition = -1;
    protected DetailActionCallback callback;

    public CardDetailPagerAdapter(Context ctx, Cursor cursor, DetailActionCallback callback){
        context = ctx;
        this.cursor = cursor;
        this.callback = callback;
    }

    public void setCursor(Cursor cursor){
        this.cursor = cursor;
    }

    public void setRequest(int type, int pos){
        requestType = type;
        requestPosition = pos;
        CardUtils.logInfo("CardsPagerViewAdapter", "setRequest:" + requestType + "," + requestPosition);
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        View v = (View) arg2;
        ImageView iv = (ImageView) v.findViewById(R.id.image_switcher);
        iv.setImageBitmap(null); // 释放图片
        ((ViewGroup) arg0).removeView(v);
        // Keeps only live pages in the map, so setPrimaryPage finds no panel for a destroyed page.
        fragments.remove(arg1);
    }

    @Override
    public int getCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override
    public Object instantiateItem(View parent, int position) {
        View v = View.inflate(context, R.layout.card_detail, null);
        ProfileImagePanel fragment = null;
        // A page whose cursor row cannot be reached still gets an empty inflated view, but it gets
        // no panel and no map entry.
        if (cursor != null && cursor.moveToPosition(position)) {
            long id = cursor.getLong(0);
            fragment = new ProfileImagePanel(context, v, id);
            fragment.setCallback(callback);
            fragment.refreshAll();
            if (position == requestPosition) { // 对请求的页面执行一次选中
                // Only request types 101, 102 and 104 flip the panel to its back side. The request
                // is then cleared so that a rebuilt page does not flip again, while other types
                // stay pending.
                if ((requestType == 102)||(requestType == 101)||requestType == 104){
                    fragment.showBackCard();
                    requestPosition = -1;
                    requestType = -1;
                }
            }
            fragments . put (position, fragment);
        }
        ((ViewGroup) parent).addView(v);
        CardUtils.logInfo("CardsPagerViewAdapter", "mCursor=" + (cursor == null
                ? true : false) + ",count=" + getCount() + ",position=" + position);
        return v;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * On the first call primaryPosition is -1, so destPos is used as the previous page. If the
     * previous page's panel reports isDbFull, the current page's panel gets startRequest(8),
     * otherwise startRequest(0). Nothing happens if either panel is missing from the map. Example:
     * a first call with (2, 1) reads panel 1 and then starts panel 2.
     */
    public void setPrimaryPage(int position, int destPos) {
        if (primaryPosition < 0) {
            primaryPosition = destPos;
        }
        // 上一个position
        ProfileImagePanel panel = (ProfileImagePanel) fragments
                .get(primaryPosition);
        primaryPosition = position;
        if (panel != null) {
            boolean isFull = panel.isDbFull();
            // 当前position
            panel = (ProfileImagePanel) fragments.get(position);
            if (panel != null) {
                panel.startRequest(isFull ? 8 : 0);
            }
        }
    }
}
