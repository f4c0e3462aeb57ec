/*
 * Receives a two-entry selection: the type first, then the subtype position or 1.
 */
package com.pelrofen.camcardhd.fragment;

public interface TypeSelectCallback {
	public void onTypeSelected(int[] type);
}
