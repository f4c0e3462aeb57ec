/*
 * Does nothing when an item is checked.
 */
package com.pelrofen.camcardhd.cards;

public class EmptyItemCheckListener implements ItemCheckListener{

	@Override
	public void onItemChecked(long id, int flags) {
		
	}
	
}
