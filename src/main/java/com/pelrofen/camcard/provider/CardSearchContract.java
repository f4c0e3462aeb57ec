/*
 * Holds the card search URIs. The provider notifies observers of all four after any delete or
 * update touching cards, and it groups query results on card_search paths by contact_id.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CardSearchContract implements BaseColumns {
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/card_search");
	
	public static final Uri searchGroupUri = Uri.parse("content://" + ProviderConfig.authority + "/card_search_group/#");
	
	public static final Uri searchNoGroupUri = Uri.parse("content://" + ProviderConfig.authority + "/card_search_no_group");
	
	public static final Uri searchOutsideGroupUri = Uri.parse("content://" + ProviderConfig.authority + "/card_search_outside_group/#");
}
