/*
 * When a list row is tapped, that card becomes the selected card. The listener stores its id,
 * switches the pager to view mode 1, loads that contact, and redraws the list so the selection
 * mask moves.
 */
package com.pelrofen.camcardhd;

import android.view.View;
import android.widget.AdapterView;

class MyCardItemClickListener implements AdapterView.OnItemClickListener {
    final HDMyCardActivity activity;

    MyCardItemClickListener(HDMyCardActivity hdmycardactivity) {
        activity = hdmycardactivity;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id1) {
        activity.selectedCardId = id1;
        activity.cardPager.setViewMode(1);
        activity.cardPager.setContactIdAndRefresh(id1);
        activity.cardListAdapter.notifyDataSetChanged();
    }
}
