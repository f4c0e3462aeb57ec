package com.android.bcr;

/**
 * An address field; a postcode line found after it is kept here instead of being listed.
 */
public class AddressContactItem extends ContactItem {
	public ContactItem postCodeItem;
}
