/*
 * Group of selectable list items, cast to ContactEmail, with a title, id, and check and expand
 * flags. setAllChecked pushes one checked value to every item, flags each as changed and updates
 * the group flag. isAllItemsChecked reports whether every item is checked. The items list is the
 * caller's own list, held and returned by reference.
 */
package com.pelrofen.camcardhd.model;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemGroup {

	private long groupId = 0;

	private String title = null;

	private ArrayList items = null;

	private boolean checked = false;

	private boolean expanded = false;

	private boolean dirty = false;

	private int lastIndex = -1;

	public ItemGroup(long id, String groupTitle, ArrayList itemsList,
			boolean groupChecked) {
		groupId = id;
		title = groupTitle;
		items = itemsList;
		checked = groupChecked;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList getItems() {
		return items;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public int getItemCount() {
		return (items != null) ? items.size() : 0;
	}

	/**
	 * Returns null for a null list or a position outside 0 to size minus 1.
	 */
	public ContactEmail getItem(int position) {
		ContactEmail item = null;

		if (items != null && (position < items.size()) && (position >= 0)) {
			item = (ContactEmail) items.get(position);
		}

		return item;
	}

	/**
	 * With a null list nothing changes, not even the group flag.
	 */
	public void setAllChecked(boolean check) {

		if (items != null) {

			for (Iterator iterator = items.iterator(); iterator.hasNext();) {

				ContactEmail item = (ContactEmail) iterator.next();
				item.setChecked(check);
				item.setChanged(true);
			}

			checked = check;
		}
	}

	public void setChecked(boolean check) {
		this.checked = check;
	}

	/**
	 * An empty or null list gives false, since allChecked only becomes true after one checked
	 * item; the first unchecked item returns false at once.
	 */
	public boolean isAllItemsChecked() {
		boolean result = false;

		if (items != null) {
			boolean allChecked = false;

			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				ContactEmail item = (ContactEmail) iterator.next();

				if (!item.isChecked()) {
					return result;
				}

				allChecked = true;
			}

			result = allChecked;
		}

		return result;
	}
}
