package com.pelrofen.camcardhd.fragment;

import java.util.ArrayList;

/**
 * The Interface ExpandableItems.
 */
public interface ExpandableItems {
    
    /**
     * Update items.
     *
     * @param items the items
     * @param expanded the expanded
     */
    public void updateItems(ArrayList items, boolean expanded);

    /**
     * Check logged in.
     *
     * @return the array list
     */
    public ArrayList checkLoggedIn();
}
