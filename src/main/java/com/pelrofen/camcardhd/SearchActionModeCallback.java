/*
 * Drives the main screen's selection action mode and its built-in search view, switching between
 * an edit menu and a search menu. searchMode is the shared flag. setSearchMode updates it and
 * then, in single-pane layouts, invalidates the action mode so that onPrepareActionMode rebuilds
 * the menu; in two-pane layouts it toggles the items directly. setupMenu stores the menu items and
 * the search view on the activity, where later calls and the close listener use them.
 */
package com.pelrofen.camcardhd;

import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import com.pelrofen.camcardhd.model.CardUtils;

class SearchActionModeCallback implements ActionMode.Callback{

	boolean searchMode;
	private SearchView.OnCloseListener closeListener;
	final MainActivity activity;

	SearchActionModeCallback(MainActivity activity) {
		this.activity = activity;
		this.searchMode = false;
		closeListener = new SearchCloseListener2(this);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// only rebuild the menu when it does not match the search mode
		if (searchMode == menu.findItem(R.id.action_search).isVisible()) {
			return false;
		}
		// force keeps the existing menu in two-pane layouts and only refreshes item state;
		// returning true reports that the menu changed.
		setupMenu(menu, true);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (R.id.action_search_trigger == item.getItemId()) {
			setSearchMode(true, null);
		} else {
			return activity.handleContextMenuItem(item);
		}
		return true;
	}

	public void setSearchMode(boolean searchMode, String query) {
		updateSearchMode(searchMode, query, true);
	}
	/**
	 * 
	 * @param searchMode
	 * @param query 
	 * @param listener whether to keep the query text listener when leaving search mode
	 */
	public void updateSearchMode(boolean searchMode, String query, boolean listener) {
		this.searchMode = searchMode;
		CardUtils.logDebug("MainActivity", "onActionItemClicked,"+this.searchMode);
		// The single-pane path depends on activity.actionMode being non-null, since invalidate
		// leads to onPrepareActionMode rebuilding the menu.
		if (!CamCardHDApplication.isShowTwoPane()) {
			activity.actionMode.invalidate();
		} else {
			
			activity.cardEditItem.setVisible(!this.searchMode);
			activity.cardMailItem.setVisible(this.searchMode);
			activity.searchViewOuter.setOnCloseListener(this.searchMode ? closeListener : null);
			// When leaving search mode, the query listener is kept only if listener is true;
			// setSearchMode always passes true.
			activity.searchViewOuter.setOnQueryTextListener(this.searchMode || listener ? activity.queryTextListener : null);
			activity.searchViewOuter.setIconified(!this.searchMode);

		}
		// The query is applied only when entering search mode with non-empty text.
		if(searchMode && !TextUtils.isEmpty(query)){
			activity.searchViewOuter.setQuery(query, false);
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		CardUtils.hideTip(activity, "setting_tips_main_edit");
		CardUtils.hideSoftInput(
				activity);
		activity.resetDetailPane();
		// Cleared so the activity sees no active action mode, and searchMode resets so that the
		// next mode starts in the edit layout.
		activity.actionMode = null;
		this.searchMode = false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		CardUtils.logDebug("MainActivity", "onCreateActionMode");
		activity.actionMode = mode; // remember mode, so contents of action
									// menu can be invalidated.
		activity.actionMode.setTitle(
				activity.getResources().getString(R.string.current_select_items, 0));
		setupMenu(menu,false);
		return true;
	}

	/**
	 * With force in a two-pane layout, clearing and inflating are skipped and the existing items
	 * stay; otherwise the edit menu is inflated again. The menu must contain every id looked up
	 * below, because the results are used without null checks.
	 */
	private void setupMenu(Menu menu, boolean force) {
		
		if(!force || (force && !CamCardHDApplication.isShowTwoPane())) {
			menu.clear();
			
			MenuInflater inflater = activity. getMenuInflater();
			inflater.inflate(R.menu.menu_main_edit, menu);
		}
		
		MenuItem deleteItem = menu.findItem(R.id.tool_delete);
		MenuItem scheduleItem = menu.findItem(R.id.tool_add_members);

		MenuItem exportItem = menu.findItem(R.id.tool_export);

		activity.cardEditItem = menu.findItem(R.id.action_search_trigger);
		
		activity.cardMailItem = menu.findItem(R.id.action_search);
		MenuItem cardSMSItem = menu.findItem(R.id.tool_mail);



		MenuItem intorItem = menu.findItem(R.id.tools_intro);
		
		activity.searchViewOuter = (SearchView) activity.cardMailItem
				.getActionView();
		activity.searchViewOuter.setMaxWidth(350);
		activity.searchViewOuter.setOnQueryTextListener(activity.queryTextListener);
		activity.setSearchHint(activity.searchViewOuter);
		
		
		// In single-pane layouts, search mode moves delete, export and mail into the overflow;
		// outside search mode they always show.
		if(!CamCardHDApplication.isShowTwoPane()) {
			deleteItem.setShowAsAction(searchMode ? MenuItem.SHOW_AS_ACTION_NEVER
					: MenuItem.SHOW_AS_ACTION_ALWAYS);
			

			exportItem.setShowAsAction(searchMode ? MenuItem.SHOW_AS_ACTION_NEVER
					: MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			cardSMSItem.setShowAsAction(searchMode ? MenuItem.SHOW_AS_ACTION_NEVER
					: MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			scheduleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			intorItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		activity.cardEditItem.setVisible(!searchMode);

		activity.cardMailItem.setVisible(searchMode);
		activity.searchViewOuter.setOnCloseListener(searchMode ? closeListener : null);
		activity.searchViewOuter.setIconified(!searchMode);

	}


}
