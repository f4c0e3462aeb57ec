/*
 * Names the contacts_data table, whose rows are tied to a card through contact_id, and its URIs.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ContactsDataContract extends BaseColumns{
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/contacts_data");

	/**
	 * Appending a numeric card id makes the provider insert with contact_id set from it.
	 */
	public static final Uri personUri = Uri.parse("content://" + ProviderConfig.authority + "/contacts_data/person");
	
	public static final Uri groupUri = Uri.parse("content://" + ProviderConfig.authority + "/contacts_data/group/#");
	
	public static final Uri notInGroupUri = Uri.parse("content://" + ProviderConfig.authority + "/contacts_data/not_in_group");
	
	public static final String CONTACTS_DATA_TABLE = "contacts_data";
	
	public static final String CONTACT_ID = "contact_id";
	
	public static final String CONTENT_MIMETYPE = "content_mimetype";
	
	/**
	 * DATA1, DATA2, DATA4 to DATA6, DATA8, the mimetype and contact_id are the columns that search
	 * queries take from this table.
	 */
	public static final String DATA1 = "data1";
	
	/**
	 * Search subqueries order matching rows by this column, highest first.
	 */
	public static final String IS_PRIMARY = "is_primary";
	
	public static final String DATA2 = "data2";
	
	public static final String DATA4 = "data4";
	
	public static final String DATA5 = "data5";
	
	public static final String DATA6 = "data6";
	
	public static final String DATA8 = "data8";
}
