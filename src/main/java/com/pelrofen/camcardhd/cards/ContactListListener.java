/*
 * Callbacks that ContactListBase's notify methods fire when the current card, the data, the
 * select-all flag, the selection or the letter index changes.
 */
package com.pelrofen.camcardhd.cards;

import java.util.HashMap;

public abstract interface ContactListListener {

    public abstract void onCardIdChanged(long cardId);

    public abstract void onDataReset();

    public abstract void onSelectAllChanged(boolean selectAll);

    public abstract void onSelectionChanged(long cardId, boolean isSelected,
            int selectedCount);

    public abstract void onLetterIndexChanged(HashMap letterIndex);
}
