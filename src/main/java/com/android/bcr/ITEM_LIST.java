package com.android.bcr;

/**
 * The type ids a text line may have, filled by the native engine.
 */
public class ITEM_LIST {
	public byte		itemCount;
	public byte[]	itemList;
}
