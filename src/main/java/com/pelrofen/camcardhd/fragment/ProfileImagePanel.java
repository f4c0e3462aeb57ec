/*
 * Adds a collapsible image container to a detail view, toggled by the detail_close button, whose
 * arrow icon tracks the state. The constructor reads the starting visibility from the
 * setting_profile_img_visible preference. It is applied on the first refreshButtons call and
 * written back by showNote.
 */
package com.pelrofen.camcardhd.fragment;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.DetailViewEntity;

public class ProfileImagePanel extends DetailViewEntity
{
    private View container;
    private ImageView closeButton;
    
    private boolean firstLayout = true;
    
    public ProfileImagePanel(Object owner, View cvActionbar, long id)
    {
        super(owner, cvActionbar, id);
        container = cvActionbar.findViewById(R.id.card_iamge_container);
        closeButton = (ImageView)cvActionbar.findViewById(R.id.detail_close);
        showQrCode();
    }
    
    private void showQrCode()
    {
        closeButton.setOnClickListener(this);
        savedVisibility = PreferenceManager.getDefaultSharedPreferences(
            ownerActivity).getInt("setting_profile_img_visible", View.VISIBLE);
    }
    
    public void onClick(View v)
    {
        switch (v.getId())
        {
        
            case R.id.detail_close:
                // Passing the current visibility flips it: VISIBLE hides the container, anything
                // else shows it.
                startRequest(container.getVisibility());
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    
    @Override
    public void refreshButtons()
    {
        super.refreshButtons();
        if (firstLayout)
        {
            firstLayout = false;
            // startRequest inverts its argument, so a saved VISIBLE passes GONE and shows the
            // container; the one-time flag keeps later refreshes from undoing the user's toggles.
            startRequest(savedVisibility == View.VISIBLE ? View.GONE
                : View.VISIBLE);
        }
    }
    
    private int savedVisibility;
    
    /**
     * True when the container is visible, and also when it was not found in the layout.
     */
    public boolean isDbFull()
    {
        if (container == null)
            return true;
        else
        {
            return container.getVisibility() == View.VISIBLE;
        }
    }
    
    public void startRequest(int visibility)
    {
        if (visibility == View.VISIBLE)
        {
            container.setVisibility(View.GONE);
            closeButton
                    .setBackgroundResource(R.drawable.home_persoinfo_arrow_up);
        }
        else
        {
            container.setVisibility(View.VISIBLE);
            closeButton
                    .setBackgroundResource(R.drawable.home_persoinfo_arrow_down);
        }
    }
    
    public void showNote()
    {
    	// Stores the container's current visibility constant, so the next panel starts in the same
    	// state.
    	PreferenceManager.getDefaultSharedPreferences(
            ownerActivity).edit().putInt("setting_profile_img_visible", 
                container.getVisibility()).commit();
    }
}
