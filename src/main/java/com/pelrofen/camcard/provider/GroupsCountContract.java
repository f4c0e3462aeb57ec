/*
 * Names the groups_count table and URI; the provider reads it filtered only by the current account
 * id.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GroupsCountContract implements BaseColumns{
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/groups_count");
	
	public static final String GROUPS_COUNT_TABLE = "groups_count";
	
}
