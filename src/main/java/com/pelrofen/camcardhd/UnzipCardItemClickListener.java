/*
 * Toggles the tapped card in the activity's selection and redraws the grid so its checkbox
 * updates. The select-all menu title changes to the cancel text when every item is selected.
 */
package com.pelrofen.camcardhd;

import android.view.View;
import android.widget.AdapterView;

import com.pelrofen.camcardhd.fragment.CardItem;

class UnzipCardItemClickListener implements AdapterView.OnItemClickListener {
    final UnzipIntroCardActivity activity;

    UnzipCardItemClickListener(UnzipIntroCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View aView, int position, long id) {
        CardItem item = (CardItem) activity.adapter.getItem(position);
        if (activity.selectedCards.contains(item)) {
            activity.selectedCards.remove(item);
        } else {
            activity.selectedCards.add(item);
        }
        activity.adapter.notifyDataSetChanged();
        // With 3 cards, selecting the third makes both counts 3 and shows cancel-all; deselecting
        // any one brings back select-all.
        if (activity.selectedCards.size() == activity.adapter.getCount()) {
            activity.selectAllItem.setTitle(R.string.a_unzip_menu_cancel_all);
        } else {
            activity.selectAllItem.setTitle(R.string.a_unzip_btn_select_all);
        }
    }
}
