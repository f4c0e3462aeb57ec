/*
 * Names the accounts table and its content URI, which the provider maps to that table.
 */
package com.pelrofen.camcard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AccountsContract implements BaseColumns{
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderConfig.authority + "/accounts");
	
	public static final String ACCOUNTS_TABLE = "accounts";
	
}
