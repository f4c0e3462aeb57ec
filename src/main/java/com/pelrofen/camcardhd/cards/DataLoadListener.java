/*
 * ContactListController implements these to clear its selection or drop given ids.
 */
package com.pelrofen.camcardhd.cards;

import java.util.ArrayList;

public interface DataLoadListener {

	void onReset();

	void onSelectionRestored(ArrayList selectedIds);

}
