/*
 * Holds the state a contact list shares: view type, display mode, sort field and order, search
 * keyword, selected ids, current group and card, and the letter index. It also sends change
 * notifications to two listener lists: ContactListListener for card, selection, letter index,
 * reset and select-all changes, and ItemCheckListener for item checks. Both lists are created on
 * the first add, so each notify method does nothing until some listener has been added. The
 * current group id is restored from default shared preferences when the object is built.
 */
package com.pelrofen.camcardhd.cards;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelrofen.camcardhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ContactListBase {
  protected Context context;

  protected int viewType = 1;

  protected int displayMode = 11;

  protected boolean selectAll = false;

  protected int sortField = 0;

  protected int sortOrder = 0;

  protected String searchKeyword = null;

  /**
   * Raw list of boxed Long card ids; getSelectedIds hands out a copy, so changing that copy leaves
   * the selection as it is.
   */
  protected ArrayList selectedIds;

  /**
   * The constructor shows the ungrouped label for -2 and the all-groups label for any other value,
   * including the -1 default.
   */
  protected long groupId = -1;

  protected String groupName;

  protected long cardId = -1;

  /**
   * Maps each index key to the first cursor position that has it, in cursor order;
   * ContactListController.computeLetterIndex fills it and sets it to null when no rows were
   * loaded.
   */
  protected LinkedHashMap letterIndex;

  protected ArrayList listeners;

  protected ArrayList itemCheckListeners;

  public ContactListBase(Context context) {
    this.context = context;
    this.selectedIds = new ArrayList();
    // Reads back the group id that ContactListController.saveState writes under the same key; -1
    // when nothing was saved.
    groupId = PreferenceManager.getDefaultSharedPreferences(context)
        .getLong("setting_exit_groupid_state", -1);
    groupName = context.getResources()
        .getString(
            groupId == -2 ? R.string.ungrouped_label
                : R.string.label_group_all);
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  public int getViewType() {
    return viewType;
  }

  public void setViewType(int viewType) {
    this.viewType = viewType;
  }

  public int getDisplayMode() {
    return displayMode;
  }

  public boolean isSelectAll() {
    return selectAll;
  }

  public void setSelectAll(boolean selectAll) {
    this.selectAll = selectAll;
  }

  public int getSortField() {
    return sortField;
  }

  public void setSortField(int sortField) {
    this.sortField = sortField;
  }

  public String getSearchKeyword() {
    return searchKeyword;
  }

  public void setSearchKeyword(String searchKeyword) {
    this.searchKeyword = searchKeyword;
  }

  public long getGroupId() {
    return groupId;
  }

  public void setGroupId(long groupId) {
    this.groupId = groupId;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public long getCardId() {
    return cardId;
  }

  public void setCardId(long cardId) {
    this.cardId = cardId;
  }

  public ArrayList getSelectedIds() {
    return new ArrayList(this.selectedIds);
  }

  public LinkedHashMap getLetterIndex() {
    return letterIndex;
  }

  public void setLetterIndex(LinkedHashMap letterIndex) {
    this.letterIndex = letterIndex;
  }

  /**
   * The list is created with capacity 3 on first use; null listeners are skipped so the notify
   * loops never cast or call a null entry.
   */
  public void addListener(ContactListListener listener) {
    if (listeners == null) {
      listeners = new ArrayList(3);
    }
    if (listener != null)
      listeners.add(listener);
  }

  public void removeListener(ContactListListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  public void addItemCheckListener(ItemCheckListener listener) {
    if (itemCheckListeners == null) {
      itemCheckListeners = new ArrayList(3);
    }
    if (listener != null)
      itemCheckListeners.add(listener);
  }

  public void removeItemCheckListener(ItemCheckListener listener) {
    if (itemCheckListeners != null) {
      itemCheckListeners.remove(listener);
    }
  }

  /**
   * Each notify method calls the listeners in the order they were added.
   */
  public void notifyCardIdChanged(long oldCardId) {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((ContactListListener) it.next()).onCardIdChanged(oldCardId);
      }
    }
  }

  public void notifySelectionChanged(long id, boolean isSelected, int position) {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((ContactListListener) it.next()).onSelectionChanged(id, isSelected,
            position);
      }
    }
  }

  public void notifyLetterIndexChanged(HashMap letterIndex) {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((ContactListListener) it.next()).onLetterIndexChanged(letterIndex);
      }
    }
  }

  public void notifyDataReset() {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((ContactListListener) it.next()).onDataReset();
      }
    }
  }

  /**
   * Listeners receive the select-all flag as it stands at the time of the call.
   */
  public void notifySelectAllChanged() {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((ContactListListener) it.next()).onSelectAllChanged(isSelectAll());
      }
    }
  }

  /**
   * Uses the separate item-check list, so ContactListListener instances are not called here.
   */
  public void notifyItemChecked(long id, int flags) {
    if (itemCheckListeners != null) {
      for (Iterator it = itemCheckListeners.iterator(); it.hasNext();) {
        ((ItemCheckListener) it.next()).onItemChecked(id, flags);
      }
    }
  }
}
