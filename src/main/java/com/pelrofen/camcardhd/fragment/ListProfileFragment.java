/*
 * List variant of ProfileFragment that shows the browse layout and forwards selection to the
 * detail pane at list_detail. Item clicks are handled here first and then passed to the parent.
 * Selection changes go to a PickCardFragment, either as card ids or, in display mode 12, as a map
 * from card id to on-screen row used for bitmaps. buildPositionMap combines the parent's
 * groupManager cursor with this list's scroll position.
 */
package com.pelrofen.camcardhd.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListProfileFragment extends ProfileFragment {

    private ListView profileListView2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().findViewById(R.id.list_detail);
    }

    @Override
    public void onResume() {
        super.onResume();
        CamCardHDApplication.refreshAds(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // No container means no view is needed; an existing rootView is returned so that the views
        // and listeners from initViews are built only once.
        if (container == null) {
            return null;
        }
        if (rootView != null) {
            return rootView;
        }
        rootView = (ViewGroup) inflater.inflate(R.layout.list_browse_layout,
                container, false);
        profileListView2 = (ListView)rootView.findViewById(R.id.profile_entry);
        initViews(inflater);
        
        return rootView;
    }

    @Override
    public void toggleEditMode() {
        super.toggleEditMode();
    }
    
    @Override
    protected void onGroupItemClick(AdapterView parent, View view, int position,
            long id) {
        // In display mode 11 a click selects a single card. Tapping the card already shown in
        // two-pane mode returns early and skips the parent handler. Otherwise the list is redrawn
        // to show the new selection, and in single-pane mode the viewer opens at that position.
        if(groupManager.getDisplayMode() == 11){
            if(groupManager.getCardId() == id && CamCardHDApplication.isShowTwoPane()){
                return;
            }
            groupManager.selectCard(id);
            profileListView2.invalidateViews();
            if(!CamCardHDApplication.isShowTwoPane()){
                openCardsViewer(position);
            }
        }
        super.onGroupItemClick(parent, view, position, id);
    }

    @Override
    protected void onSelectionChanged(@SuppressWarnings("rawtypes") ArrayList selected) {
        // The detail fragment is updated only when it exists and is visible.
        PickCardFragment detailFragment = (PickCardFragment)getFragmentManager()
                .findFragmentById(R.id.list_detail);
        if(detailFragment != null){
            if(groupManager.getDisplayMode() == 12){
                if(detailFragment.isVisible()){
                    detailFragment.queueBitmaps(buildPositionMap(selected));
                }
            }else{
                if(detailFragment.isVisible()){
                    detailFragment.queueCardIds(selected);
                }
                
            }
        }
    }
    
    /**
     * Maps each selected card id to its row relative to the first visible list row, keeping only
     * rows 0 to 7. For example, with row 10 first visible, a card at cursor position 13 maps to 3
     * and one at 18 is dropped. Returns null for a null or empty list. Column 0 is boxed to Long
     * for contains, so the list has to hold Long values to match.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Integer> buildPositionMap(@SuppressWarnings("rawtypes") List items){
        Map<Long, Integer> selectedMap = null;
        if(items != null && !items.isEmpty()){
            selectedMap = new HashMap<Long,Integer>();
            Cursor cursor = groupManager.getCursor();
            int firstVisiblePosition = profileListView2.getFirstVisiblePosition();
            int listSize = 8;
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    long cardId = cursor.getLong(0);
                    int position = cursor.getPosition();
                    int relativePos = position - firstVisiblePosition;
                    if(items.contains(cardId) && relativePos > -1 && relativePos < listSize){
                        selectedMap.put(cardId, (position - firstVisiblePosition));
                    }
                    
                }while (cursor.moveToNext());
            }
        }
        return selectedMap;
    }
}
