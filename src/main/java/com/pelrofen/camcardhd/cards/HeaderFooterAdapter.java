/*
 * Wraps a list adapter with header and footer rows and gives the first two rows and the last row
 * fixed negative ids. Each row is colored by comparing its id with the controller's current
 * groupId and with a separately set selected id.
 */
package com.pelrofen.camcardhd.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelrofen.camcardhd.R;

import java.util.ArrayList;

public class HeaderFooterAdapter extends HeaderViewListAdapter {

    final ContactListController owner;

    /**
     * Long.MIN_VALUE means no row is marked as selected.
     */
    private long selectedId = Long.MIN_VALUE;
    private ArrayList headers;
    private ArrayList footers;

    public HeaderFooterAdapter(ContactListController controller, ArrayList headerViewInfos, ArrayList footerViewInfos, ListAdapter adapter) {
        super(headerViewInfos, footerViewInfos, adapter);
        owner = controller;

        headers = headerViewInfos;
        footers = footerViewInfos;
    }

    public void setSelectedId(long selectedId){
        this.selectedId = selectedId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if(v != null){
            final long itemId = getItemId(position);
            // The current group takes precedence, so a row matching both groupId and selectedId
            // gets the highlight background. Every other row gets the default selector.
            if (itemId == owner.groupId) {
                v.setBackgroundResource(R.drawable.global_btn_hl);
            } else if (itemId == selectedId) {
                v.setBackgroundResource(R.drawable.global_btn_focus);
            } else{
                v.setBackgroundResource(R.drawable.global_btn_bg_selector);
            }
        }
        return v;
    }

    /**
     * Positions 0 and 1 return -1 and -2, and the last position returns -3, whatever views sit
     * there. Other positions use the wrapped adapter's id. These ids are what getView compares
     * with groupId and selectedId.
     */
    public long getItemId(int position) {
        if(position == 0){
            return -1;
        } else if (position == 1) {
            return -2;
        } else if (position == getCount() - 1) {
            return -3;
        } else {
            return super.getItemId(position);
        }
    }

    /**
     * Null headers are ignored, and a new list is created if none was given at construction.
     */
    public void addHeader(ListView.FixedViewInfo header){
        if(headers == null){
             headers = new ArrayList();
        }

        if(header != null){
            headers.add(header);
        }
    }

    public void clearHeaders(){
        if(headers != null){
            headers.clear();
        }
    }

    public void addFooter(ListView.FixedViewInfo footer){
        if(footers == null){
            footers = new ArrayList();
        }

        if(footer != null){
            footers.add(footer);
        }
    }

    public void clearFooters(){
        if(footers != null){
            footers.clear();
        }
    }
}
