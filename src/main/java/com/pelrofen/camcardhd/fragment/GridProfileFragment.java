/*
 * Grid variant of ProfileFragment that inflates grid_browse_layout into the inherited rootView
 * once and reuses that view on later calls, returning null when there is no container. A group
 * item click first runs the base handling; only when the group manager's display mode is 11 does
 * it also select the clicked card id and open the card viewer at that position.
 */
package com.pelrofen.camcardhd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelrofen.camcardhd.R;

public class GridProfileFragment extends ProfileFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.grid_browse_layout, container, false);
            initViews(inflater);
        }
        return rootView;
    }

    @Override
    protected void onGroupItemClick(AdapterView adapterView, View view,
            int position, long id) {
        super.onGroupItemClick(adapterView, view, position, id);
        if (groupManager.getDisplayMode() == 11) {
            groupManager.selectCard(id);
            openCardsViewer(position);
        }
    }

}
