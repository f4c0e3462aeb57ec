/*
 * Names the relationship table, whose rows link a card's contact_id to a group_id; the provider's
 * group filters select from it.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RelationshipContract implements BaseColumns{

	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/relationship");
	
	public static final String RELATIONSHIP_TABLE = "relationship";
	
	public static final String GROUP_ID = "group_id";
	
	public static final String CONTACT_ID = "contact_id";
}
