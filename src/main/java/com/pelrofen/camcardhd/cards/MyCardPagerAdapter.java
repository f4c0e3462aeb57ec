/*
 * Pages through the user's own cards with one MyCardItemView per page, reusing the request
 * handling of CardDetailPagerAdapter. The default-card id kept in selectedId is passed to each
 * page both when it is built and when it becomes primary.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcardhd.R;

public class MyCardPagerAdapter extends CardDetailPagerAdapter{

    long selectedId = -1;
    /**
     * Column order matters, because MyCardItemView.showNote reads these columns by index.
     */
    static final String[] PROJECTION = { "data6", "data4", "data1", "content_mimetype", "is_primary" };

    public MyCardPagerAdapter(Context context, Cursor cursor, DetailActionCallback callback) {
        super(context, cursor, callback);
    }

    public Object instantiateItem(ViewGroup parent, int position) {
        View v = View.inflate(context, R.layout.mycard_port, null);
        MyCardItemView fragment = null;
        if (cursor != null && cursor.moveToPosition(position)) {
            long id = cursor.getLong(0);
            fragment = new MyCardItemView(this, context, v, id);
            fragment.setDefaultId(selectedId);
            fragment.setCallback(callback);
            fragment.loadRecognizeState(true);
            fragment.refreshButtons();
            fragment.showNote();
            if (position == requestPosition) { // 对请求的页面执行一次选中
                if ((requestType == 102)||(requestType == 101)||requestType == 104){
                    fragment.showBackCard();
                    requestPosition = -1;
                    requestType = -1;
                }
            }
            fragments . put (position, fragment);
        }
        parent.addView(v);
        return v;
    }

    public void setSelectedId(long id){
        selectedId = id;
    }

    @Override
    public void setPrimaryPage(int position, int destPos) {
        MyCardItemView fragment = (MyCardItemView) fragments.get(position);
        if(fragment != null) {
            fragment.setDefaultId(selectedId);
            fragment.isDbFull();
        }
    }
}
