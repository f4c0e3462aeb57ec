/*
 * Holds one card's display fields in a plain mutable object whose identity is its cardId alone.
 * equals and hashCode ignore every other field, so two items with the same id match in sets and
 * list lookups even when their text differs.
 */
package com.pelrofen.camcardhd.fragment;

import com.pelrofen.vcard.VCardEntry;

public class CardItem {
	public long cardId = -1L;
	public String name;
	public String email;
	public String company;
	public String department;
	public String title;
	public String address;
	public String phone;
	public String website;
	public String note;
	public String group;
	public String imagePath;
	public int state;
	public VCardEntry vCardEntry = null;
	public String lastName = null;

	public CardItem(long cardId) {
		this.cardId = cardId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds the 64-bit id into an int by XOR-ing its high and low halves, then adds 31; for
		// cardId 5 the result is 5 + 31 = 36.
		return prime + (int) (cardId ^ (cardId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CardItem other = (CardItem) obj;
		if (cardId != other.cardId)
			return false;
		return true;
	}
}
