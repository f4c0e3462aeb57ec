/*
 * Names the cards table (stored as contacts), its columns and the URIs the provider routes to it.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CardsContract implements BaseColumns{
	
    /**
     * Also the prefix tested in update: any URI whose text contains it triggers card and search
     * notifications.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/cards");
    
    public static final Uri syncUri = Uri.parse("content://" + ProviderConfig.authority + "/cards/sync");
    
    public static final Uri groupUri = Uri.parse("content://" + ProviderConfig.authority + "/cards/group");
    
    public static final Uri notInGroupUri = Uri.parse("content://" + ProviderConfig.authority + "/cards/not_in_group");
    
    public static final Uri outsideGroupUri = Uri.parse("content://" + ProviderConfig.authority + "/cards/outside_group/#");

    /**
     * getType returns this for a single card and derives the directory type from it.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.holder.label";
    
    public static final String LAST_MODEFIDE_TIME = "last_modified_time";
    
    public static final String CARDS_CREATE_DATE = "created_date";
    
    public static final String CONTACTS_TABLE = "contacts";
    
    /**
     * Passed as the null-column hack when the provider inserts a card.
     */
    public static final String SYS_CONTACT_ID = "sys_contact_id";
    
    public static final String SYNC_CID = "sync_cid";
    
    public static final String SYNC_ACCOUNT_ID = "sync_account_id";
    
    /**
     * Compared with DELETE to hide removed rows from the default card lists.
     */
    public static final String SYNC_DEL_STATE = "sync_state";
    
    // sync state value of a deleted row
    public static final int DELETE = 2;
    
    public static final String CONTACT_ID = "contact_id";
    

}
