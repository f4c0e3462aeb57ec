/*
 * Receives the card id and the int that notifyItemChecked passes as flags.
 */
package com.pelrofen.camcardhd.cards;

public abstract interface ItemCheckListener {

	public abstract void onItemChecked(long cardId, int pos);
}
