/*
 * Names the groups table, its columns and URIs; on insert the provider fills in the dates, a sync
 * id and the account.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GroupsContract implements BaseColumns{
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/groups");
	
	public static final Uri syncUri = Uri.parse("content://" + ProviderConfig.authority + "/groups/sync");
	
	public static final String GROUPS_TABLE = "groups";

	public static final String CREATE_DATE = "group_create_date";
	
	public static final String LAST_MODEFIDE_TIME = "last_modified_time";
	
	/**
	 * Used as the null-column hack for group inserts.
	 */
	public static final String GROUP_DESC = "group_desc";
	
	public static final String SYNC_GID = "sync_gid";
	
	public static final String SYNC_ACCOUNT_ID = "sync_account_id";
	
	/**
	 * Same column name as the cards sync state; compared with DELETE to hide removed groups.
	 */
	public static final String SYNC_DEL_STATE = "sync_state";
	
	// sync state value of a deleted row
	public static final int DELETE = 2;
	
}
