/*
 * Implements every ContactListListener callback as a no-op, so a subclass can override only the
 * callbacks it needs.
 */
package com.pelrofen.camcardhd.cards;

import java.util.HashMap;

public class EmptyContactListListener implements ContactListListener {

	@Override
	public void onCardIdChanged(long lSelectID) {

	}

	@Override
	public void onDataReset() {

	}

	@Override
	public void onLetterIndexChanged(HashMap letterIndex) {

	}

	@Override
	public void onSelectAllChanged(boolean selectAll) {

	}

	@Override
	public void onSelectionChanged(long id, boolean isSelected, int selectedCount) {

	}

}
