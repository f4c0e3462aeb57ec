/*
 * Drives the contact list screen. It owns the cursor adapters for cards and groups, starts and
 * restarts the two loaders that feed them, and keeps the selection, current card and group, sort
 * settings and letter index from ContactListBase in step with the loaded data. updateGroups and
 * computeLetterIndex take freshly loaded cursors and check the stored group and card ids against
 * their rows; selection changes go out through the inherited notify methods. The most recently
 * constructed or registered controller is kept in a static field, which release clears. The
 * context must be an Activity, because it is cast to one to reach the LoaderManager.
 */
package com.pelrofen.camcardhd.cards;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pelrofen.image.cache.BitmapCache;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.fragment.CardPageFragment;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactListController extends ContactListBase implements
        DataLoadListener {

    /**
     * Set by the constructor and by register, cleared by release; getInstance returns it whatever
     * activity is passed.
     */
    private static ContactListController instance;

    ContactCursorAdapter listAdapter;

    /**
     * Adapter over group rows that binds the group_name column to the category_name view; it is
     * shown through headerAdapter.
     */
    CursorAdapter simpleAdapter;

    /**
     * Holds a GroupLoaderCallbacks that runs loader 1; it stays null until initCardLoader first
     * runs.
     */
    private GroupLoaderCallbacks cardCallbacks;

    /**
     * Holds a CardListLoaderCallbacks that runs loader 2, which setSortParams, search and
     * setDisplayMode restart through reloadGroupLoader.
     */
    private CardListLoaderCallbacks groupCallbacks;

    private HeaderFooterAdapter headerAdapter;

    /**
     * Both lists are rebuilt from each cursor by updateGroups; cardIds holds column 0 of the same
     * rows, in the same order as groupNames.
     */
    private ArrayList groupNames;
    private ArrayList cardIds;

    BitmapCache sessionHolder;

    public ArrayList getCardIds() {
        if (cardIds != null && !cardIds.isEmpty()) {
            return new ArrayList(this.cardIds);
        }
        return null;
    }

    public ArrayList getGroupNames() {
        if (groupNames != null && !groupNames.isEmpty()) {
            return new ArrayList(this.groupNames);
        }
        return null;
    }

    public static ContactListController getInstance(Activity activity) {
        return instance;
    }

    public void register() {
        instance = this;
    }

    public ContactListController(Context context) {
        super(context);
        instance = this;

        simpleAdapter = new SimpleCursorAdapter(context,
                R.layout.category_data_layout, null,
                new String[] {
                    "group_name"
                }, new int[] {
                    R.id.category_name
                }, 0);

        headerAdapter = new HeaderFooterAdapter(this, new ArrayList(),
                new ArrayList(), simpleAdapter);
        listAdapter = new ContactCursorAdapter(this, context, null, 0);

        int[] sorts = loadSortOrder(context);
        setSortField(sorts[0]);
        setSortOrder(sorts[1]);

        initCardLoader((Activity) context);
        initGroupLoader((Activity) context);
    }

    /**
     * Falls back to field 0 and order 0 unless the stored string has exactly eight comma-separated
     * entries; an empty setting splits into one entry and keeps the defaults. For
     * "0,0,0,0,0,0,2,1" the result is {2, 1}. A non-numeric entry at position 6 or 7 makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int[] loadSortOrder(Context context) {
        int[] sort = new int[2];
        sort[0] = 0;
        sort[1] = 0;
        String sortOrderFlag = PreferenceManager.getDefaultSharedPreferences(
                context).getString("setting_sort_order_map", "");
        String[] sortArr = sortOrderFlag.split(",");
        // entries 6 and 7 hold the sort field and sort order
        if (sortArr.length == 8) {
            sort[0] = Integer.valueOf(sortArr[6]);
            sort[1] = Integer.valueOf(sortArr[7]);
        }
        return sort;
    }

    private void initGroupLoader(Activity parent) {

        if (groupCallbacks == null) {
            groupCallbacks = new CardListLoaderCallbacks(this);
            parent.getLoaderManager().initLoader(2, null,
                    groupCallbacks);
        }
    }

    private void initCardLoader(Activity parent) {

        if (cardCallbacks == null) {
            cardCallbacks = new GroupLoaderCallbacks(this);
            parent.getLoaderManager().initLoader(1, null,
                    cardCallbacks);
        }
    }

    /**
     * Restarts loader 2 when the LoaderManager already has it, which drops its old data, and
     * otherwise initializes it.
     */
    public void reloadGroupLoader() {
        LoaderManager manager = ((Activity) context).getLoaderManager();
        if (manager.getLoader(2) != null) {
            manager.restartLoader(2, null, groupCallbacks);
        } else {
            manager.initLoader(2, null, groupCallbacks);
        }
    }

    public void reloadCardLoader() {
        LoaderManager manager = ((Activity) context).getLoaderManager();
        if (manager.getLoader(1) != null) {
            manager.restartLoader(1, null, cardCallbacks);
        } else {
            manager.initLoader(1, null, cardCallbacks);
        }
    }

    public void destroyGroupLoader() {
        LoaderManager manager = ((Activity) context).getLoaderManager();
        manager.destroyLoader(2);
    }

    public void destroyCardLoader() {
        LoaderManager manager = ((Activity) context).getLoaderManager();
        manager.destroyLoader(2);
    }

    public void addHeaderView(ListView.FixedViewInfo info) {
        headerAdapter.addHeader(info);
    }

    public void clearHeaderViews() {
        headerAdapter.clearHeaders();
    }

    public void addFooterView(ListView.FixedViewInfo info) {
        headerAdapter.addFooter(info);
    }

    public void clearFooterViews() {
        headerAdapter.clearFooters();
    }

    public void saveState() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("setting_exit_groupid_state", getGroupId())
                .putLong("setting_exit_cardid_state", getCardId())
                .commit();

    }

    public void release() {
        if (sessionHolder != null) {
            sessionHolder.release();
            sessionHolder = null;
        }

        instance = null;
    }

    /**
     * Flips select-all over the rows of the current cursor, whose column 0 is the card id. When
     * all were selected, every row id is removed and returned; otherwise only ids not yet selected
     * are added and returned. It returns null when the cursor is missing or empty, but the flag
     * still flips. The ids are boxed Longs, so remove(Object) is chosen, not remove(int).
     */
    public ArrayList toggleSelectAll() {
        ArrayList unselectItems = null;
        Cursor cursor = listAdapter.getCursor();
        if (selectAll) {
            if (cursor != null && cursor.moveToFirst()) {
                unselectItems = new ArrayList();
                do {
                    long id = cursor.getLong(0);
                    selectedIds.remove(id);
                    unselectItems.add(id);
                } while (cursor.moveToNext());
            }
        } else {
            if (cursor != null && cursor.moveToFirst()) {
                unselectItems = new ArrayList();
                do {
                    long id = cursor.getLong(0);
                    if (!selectedIds.contains(id)) {
                        selectedIds.add(id);
                        unselectItems.add(id);
                    }
                } while (cursor.moveToNext());
            }
        }
        listAdapter.notifyDataSetInvalidated();
        selectAll = !selectAll;

        return unselectItems;
    }

    /**
     * Each id must be a Long; every removed id is announced as deselected with position 0.
     */
    public void removeSelected(List ids) {
        if (ids != null && !ids.isEmpty()) {
            for (Iterator it = ids.iterator(); it.hasNext();) {
                long id = ((Long) it.next()).longValue();
                selectedIds.remove(id);
                notifySelectionChanged(id, false, 0);
            }
        }
    }

    public CursorAdapter getCursorAdapter() {
        return listAdapter;
    }

    public HeaderFooterAdapter getHeaderAdapter() {
        return headerAdapter;
    }

    /**
     * Returns true only if the field or the order changed; in that case the current card is reset
     * to -1 and loader 2 restarts.
     */
    public boolean setSortParams(int nSortField, int nSortDire) {
        if (sortField != nSortField || sortOrder != nSortDire) {
            sortField = nSortField;
            sortOrder = nSortDire;

            setCardId(-1);
            reloadGroupLoader();
            return true;
        }
        return false;
    }

    /**
     * View type 3 restarts the slide page loader instead of loader 2.
     */
    public void search(String keyword) {
        setSearchKeyword(keyword);
        setCardId(-1);
        if (getViewType() == 3)
            CardPageFragment.restartSlidePageLoader(((Activity) context));
        else
            reloadGroupLoader();
    }

    public int getCardCount() {
        Cursor cursor = listAdapter == null ? null : listAdapter.getCursor();
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Rebuilds groupNames and cardIds and looks for the row whose column 0 equals groupId. Returns
     * -1 when groupId is -1 or -2, or when the matching row's name equals the stored group name.
     * Returns 0 when no row matches, after falling back to the all-groups label and id -1.
     * Otherwise it takes the row's name and returns its position plus 2, so a match at row 3 gives
     * 5.
     */
    int updateGroups(Cursor cursor) {
        int nfind = 0;

        String groupName = getGroupName();
        if (groupNames == null) {
            groupNames = new ArrayList();
        }
        if (cardIds == null) {
            cardIds = new ArrayList();
        }
        cardIds.clear();
        groupNames.clear();

        boolean find = false;
        int position = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor
                        .getColumnIndex("group_name"));
                groupNames.add(name);

                long cardId = cursor.getLong(0);
                cardIds.add(cardId);
                if (cardId == groupId) {
                    find = true;
                    position = cursor.getPosition();
                    groupName = name;
                }
            } while (cursor.moveToNext());
        }

        if (groupId != -1 && groupId != -2) {
            if (!find) {
                setGroupName(context.getString(R.string.label_group_all));
                setGroupId(-1);
            } else if (!(TextUtils.isEmpty(groupName) ^ TextUtils.isEmpty(getGroupName()))
                    && (groupName != null ? groupName.equals(getGroupName())
                            : !getGroupName().equals(groupName))) {
                nfind = -1;
            } else {
                setGroupName(groupName);
                setGroupId(groupId);
                nfind = position + 2;
            }

            CardUtils.logInfo("MainDataCollection", "load group finish:" + groupId
                    + "," + find + "," + nfind);
        } else {
            nfind = -1;
        }

        return nfind;

    }

    /**
     * Makes cardId the current card, toggles it in the selection, refreshes select-all and
     * notifies listeners with the given position; returns the new selected state.
     */
    public boolean toggleCardSelection(long cardId, int pos) {
        this.cardId = cardId;
        boolean isSelected = false;

        if (selectedIds.contains(cardId)) {
            selectedIds.remove(cardId);
        } else {
            selectedIds.add(cardId);
            isSelected = true;
        }

        updateSelectAll();
        notifySelectionChanged(cardId, isSelected, pos);
        return isSelected;
    }

    /**
     * Compares counts only, not ids: with 5 rows and 5 selected ids the flag becomes true. It
     * expects the adapter to hold a cursor.
     */
    private boolean updateSelectAll() {
        boolean isSelectAll = true;

        Cursor cursor = listAdapter.getCursor();
        int selectCount = selectedIds.size();
        int count = cursor.getCount();
        if (selectCount != count) {
            isSelectAll = false;
        }

        setSelectAll(isSelectAll);

        return isSelectAll;
    }

    /**
     * Returns false without notifying when a positive id is already current; ids of 0 or less
     * always notify, and listeners receive the new id.
     */
    public boolean selectCard(long id) {
        if (this.cardId == id && id > 0) {
            return false;
        }

        this.cardId = id;
        notifyCardIdChanged(cardId);
        return true;
    }

    public Cursor getCursor() {
        return listAdapter.getCursor();
    }

    /**
     * Mode 11 clears the selection; every mode clears the search keyword and current card and
     * restarts loader 2, without notifying listeners.
     */
    public void setDisplayMode(int flags) {
        this.displayMode = flags;
        if (flags == 11) {
            selectedIds.clear();
        }

        setSearchKeyword(null);
        setCardId(-1);
        reloadGroupLoader();
    }

    public void resetSelection() {
        selectedIds.clear();
        listAdapter.notifyDataSetInvalidated();
        this.selectAll = false;
        notifySelectAllChanged();
        notifySelectionChanged(-1, false, 0);
    }

    public void setGroupAdapterId(long uiBuildId) {
        headerAdapter.setSelectedId(uiBuildId);
    }

    /**
     * Walks the cursor once to build the letter index, check the current card and recompute
     * select-all. Sort field 1 or 2 keys each row by the upper-cased first character of its pinyin
     * sort column, and field 0 uses the whole created_date value. Only the first position of each
     * key is kept, and "#" maps to 0 until row 0 yields a key. With field 1, "alice", "adam",
     * "bob" gives {A:0, B:2}, while "", "bob", "amy" gives {#:0, B:1, A:2}.
     */
    boolean[] computeLetterIndex(Cursor data) {
        boolean isResetSelectAll = false;
        boolean[] isSelect = new boolean[2];
        boolean isSelectAll = true;
        long lFirstId = -1;
        boolean isFirstCard = data != null && !data.isClosed()
                && data.moveToFirst();
        boolean isFindTheSelect = false;
        long cardId = 0;
        String sortKey = null;
        String index = null;
        LinkedHashMap lm = null;
        if (isFirstCard) {

            lm = new LinkedHashMap();
            lFirstId = data.getLong(0);
            lm.put("#", 0);
            do {
                index = null;
                sortKey = null;
                if (getSortField() == 2) {
                    sortKey = data
                            .getString(data
                                    .getColumnIndex("sort_comapny_pinyin"));
                } else if (getSortField() == 1) {
                    sortKey = data.getString(data
                            .getColumnIndex("sort_name_pinyin"));
                } else if (getSortField() == 0) {
                    index = data
                            .getLong(data
                                    .getColumnIndex("created_date"))
                            + "";
                }
                if (getSortField() != 0
                        && sortKey != null && !TextUtils.isEmpty(sortKey.trim())) {
                    index = sortKey.substring(0, 1).toUpperCase();
                }

                if (index != null && !lm.containsKey(index)) {
                    int pos = data.getPosition();
                    if (pos == 0) {
                        lm.remove("#");
                    }
                    lm.put(index, pos);
                }
                cardId = data.getLong(0);

                if (!isFindTheSelect && cardId == this.cardId) {
                    isFindTheSelect = true;
                }

                // Select-all is only tracked in display mode 12, where it stays true only if every
                // row id is selected.
                if (isSelectAll
                        && getDisplayMode() == 12
                        && !selectedIds.contains(cardId)) {
                    isSelectAll = false;
                }

            } while (data.moveToNext());
        } else {
            // A null, closed or empty cursor counts as neither selecting all nor finding the card,
            // and the letter index becomes null.
            isFindTheSelect = false;
            isSelectAll = false;
        }

        if (isSelectAll() != isSelectAll
                && getDisplayMode() == 12) {
            setSelectAll(isSelectAll);
            isResetSelectAll = true;
        }
        // A current card that is not among the rows is replaced by the first row's id, or by -1
        // when there are no rows.
        if (!isFindTheSelect) {
            this.cardId = lFirstId;
        }
        // In the result, [0] says whether select-all changed and [1] whether the current card was
        // replaced.
        isSelect[0] = isResetSelectAll;
        isSelect[1] = !isFindTheSelect;

        // Kept for the listeners, which CardListLoaderCallbacks tells on the UI thread.
        setLetterIndex(lm);

        return isSelect;
    }

    /**
     * Outside display mode 11, drops the given ids from the selection and announces each one, then
     * recomputes and announces select-all.
     */
    @Override
    public void onSelectionRestored(ArrayList ids) {
        if (getDisplayMode() != 11) {
            removeSelected(ids);
            updateSelectAll();
            notifySelectAllChanged();
        }
    }

    @Override
    public void onReset() {
        resetSelection();
    }

}
