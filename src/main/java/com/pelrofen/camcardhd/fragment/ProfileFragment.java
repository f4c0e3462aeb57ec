/*
 * Base fragment for a two-list contact screen: a category list of fixed All and Ungrouped headers,
 * the groups and an add-group footer, beside a card list whose cursor adapter, groups, selection,
 * sort and letter index all come from one ContactListController obtained in onAttach. The
 * lifecycle methods pair up: onAttach gets the controller and adds a floating letter overlay
 * window, onStart registers the controller listeners that onStop removes, onResume binds the sync
 * service that onPause unbinds, and onDestroy removes the overlay window. Scrolling and the side
 * letter bar both read letterIndex to show the current key in the overlay, which a delayed
 * runnable on the main-thread handler hides again. Long-pressing a card starts a drag whose
 * ClipData carries card ids as plain text, and the category list receives drops through its drag
 * listener. Display mode 11 is single selection and 12 is multiple selection.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.CardsViewPagerActivity;
import com.pelrofen.camcardhd.HDMyCardActivity;
import com.pelrofen.camcardhd.MainActivity;
import com.pelrofen.camcardhd.NonTransparentCardsViewPagerActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.cards.ContactListListener;
import com.pelrofen.camcardhd.cards.ItemCheckListener;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.MaxLengthFilter;
import com.pelrofen.camcardhd.view.LetterListener;
import com.pelrofen.camcardhd.view.LettersView;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.tsapp.SyncConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * initViews reads rootView and asks groupManager for adapters, so both must be set before it runs;
 * onAttach sets groupManager when it is still null.
 */
public abstract class ProfileFragment 
		extends HDFragment
		implements View.OnClickListener, AbsListView.OnScrollListener, LetterListener
{
    private int portraitWidth;
	protected ViewGroup rootView;
	protected ListView categoryList;
	protected TextView groupNameView;
	protected LettersView lettersView;
	protected TextView selectingCharView;
    PopupWindow dragPopup;
    protected TextView deleteHintView;
	ImageView myCardView;
	private ImageView selectAllView;
	/**
	 * Photo path shown last; updateAvatar compares against it so that the file is decoded only
	 * when the path changes.
	 */
	private String avatarPath;
	/**
	 * Together with lastSortType, lets onScroll skip its work when neither the first visible row
	 * nor the sort field has changed; both start at 0, so the first scroll event at row 0 under
	 * sort type 0 changes nothing.
	 */
	private int lastFirstVisibleItem;
	
	/**
	 * Both listeners are added to the controller in onStart and removed in onStop.
	 */
	private ContactListListener groupChangeListener = new ProfileSyncCallback (this);
	private ItemCheckListener selectionListener = new ProfileSyncListener (this);
	protected ContactListController groupManager;
	/**
	 * Main-looper handler, so hideCharRunnable always runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Delay in milliseconds, as postDelayed expects.
	 */
	private int charHideDelay = 800;
	/**
	 * Raw map from a key (a letter, or under sort type 0 a time in milliseconds as text) to the
	 * list row where that key starts; onScroll relies on its iteration order having ascending row
	 * indices.
	 */
	protected LinkedHashMap letterIndex;
	private int lastSortType;
	private AdapterView.OnItemLongClickListener itemLongClickListener = new ProfileItemLongClickListener (this);
	/**
	 * Each time it is reposted, the pending copy is removed first, so only the most recent timer
	 * fires.
	 */
	Runnable hideCharRunnable = new HideProgressRunnable(this);
	/**
	 * Passed to bindSyncService in onResume.
	 */
	com.pelrofen.tsapp.sync.SyncListener syncListener = new ProfileSyncStatusListener (this);

	
    /**
    * 设置整体的拖拽数据类型
    */
	protected boolean startDrag(AdapterView parent, View view,
			int position, long id) {
		// Returns true only in multiple selection mode, where the drag carries every selected id;
		// otherwise the drag carries only the pressed card's id.
		boolean isMulDropSupport = false;
		// 12: multiple selection mode
		if (groupManager.getDisplayMode() == 12) {
			ArrayList<Long> selectedCards = groupManager.getSelectedIds();
			// Selecting the pressed card first puts it in the payload even if it was not checked;
			// invalidateViews redraws its check box.
			if (!selectedCards.contains(id)) {
				// If the dragged item is not selected yet, select it
				groupManager.toggleCardSelection(id, view.getTop());
				profileListView.invalidateViews();
			}
		}
		
		// start dragging
		View contactBgView = view.findViewById(R.id.profile_card);
		// The drag shadow is drawn from the card's profile_card child, not the whole row.
		DragShadowBuilder shadow = new CardDragShadowBuilder(contactBgView, false, 0, getActivity());
		String[] mimeTypes = new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };
		
		if (groupManager.getDisplayMode() == 12) {
			ClipData data = null;
			isMulDropSupport = true;
			// One ClipData item per selected id, in the order getSelectedIds returns them; the
			// first creates the ClipData and the rest are appended.
			for (Long profileId : (ArrayList<Long>) groupManager.getSelectedIds()) {
				if (data == null) {
					ClipData.Item item = new ClipData.Item(Long.toString(profileId));
					data = new ClipData("Data", mimeTypes, item);
				} else {
					data.addItem(new ClipData.Item(Long.toString(profileId)));
				}
			}
			// With an empty selection no ClipData is made, no drag starts and dragItemCount keeps
			// its previous value.
			if (data != null) {
				// Records how many ids the payload holds; the field is package-visible.
				dragItemCount = data.getItemCount();
				view.startDrag(data, shadow, null, 0);
			}
		} else {
			ClipData.Item item = new ClipData.Item(Long.toString(id));
			ClipData data = new ClipData("Data", mimeTypes, item);

			CardUtils.logError("ProfileFragment", "start drag,drag item count=" + data.getItemCount());
			
			dragItemCount = 1;
			ActionLogger.logAction(2001);
			view.startDrag(data, shadow, null, 0);
		}
		
		return isMulDropSupport;
	}
	
	private void setSelectAllVisible(boolean visible) {
		// The icon is refreshed before the button is shown, so it matches the current select-all
		// state.
		updateSelectAllIcon();
		int visibility = visible? View.VISIBLE: View.GONE;
		selectAllView.setVisibility(visibility);
	}
	
	protected void initViews(LayoutInflater inflater) {
		// Needs rootView and groupManager already set; see the class comment.
		portraitWidth = getResources().getDimensionPixelSize(R.dimen.pad_main_portrait_width);
		categoryList = (ListView)rootView.findViewById(R.id.category);
		categoryList.setVerticalScrollBarEnabled(false);
		profileListView = (AbsListView)rootView.findViewById(R.id.profile_entry);
		profileListView.setFastScrollEnabled(true);
        
		groupNameView = (TextView)rootView.findViewById(R.id.group_name);
		lettersView = (LettersView)rootView.findViewById(R.id.sort_letters);
		lettersView.setOrientation(2);
		lettersView.setListener(this);
		myCardView = (ImageView)rootView.findViewById(R.id.go_mycard);
		
        // Popup with the delete-card hint
        Resources resources = getResources();
        dragPopup = new PopupWindow(getActivity());

        Drawable bkg = resources.getDrawable(R.drawable.guide_msg_left);
        dragPopup.setBackgroundDrawable(bkg);

        deleteHintView = new TextView(this.getActivity());
        final int dialogWidth = resources.getDimensionPixelSize(R.dimen.drag_rm_pop_width);
        final int dialogHeight = resources.getDimensionPixelSize(R.dimen.drag_rm_pop_height); 
        DisplayMetrics dm = resources.getDisplayMetrics(); 
        int offsetDiv = CamCardHDApplication.isShowTwoPane() ? 2 : 1; 
        dragPopupOffsetY = 0;
        // Centres the popup within the pane width left beside the category list; for example a
        // 1280 px two-pane screen gives a 640 px pane, and with a 200 px category list and a 300
        // px dialog the offset is (640 - 200 - 300) / 2 = 70.
        dragPopupOffsetX = (dm.widthPixels / offsetDiv - resources.getDimensionPixelSize(R.dimen.category_list_width) - dialogWidth) / 2;
        deleteHintView.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        deleteHintView.setGravity(Gravity.CENTER);
        deleteHintView.setText(R.string.a_global_msg_delcard);
        deleteHintView.setTextSize(resources.getDimensionPixelSize(R.dimen.guide_hint_delcard_textsize));
        deleteHintView.setTextColor(Color.BLACK);
        dragPopup.setContentView(deleteHintView);
        dragPopup.setHeight(dialogHeight);
        dragPopup.setWidth(dialogWidth);
        
		selectAllView = (ImageView)rootView.findViewById(R.id.select_all);
		selectAllView.setOnClickListener(this);
		// setupCategoryList uses dragListener, which is a field initializer and so is already set
		// when this runs.
		setupProfileList();
		setupCategoryList(inflater);
	}
	
	public static TextView createOverlayView(Activity activity, int x, int y) {
		// The overlay is a separate window added straight to the activity's WindowManager, not
		// focusable or touchable and initially invisible; it stays until removeView is called on
		// it, as onDestroy does.
		TextView overlay = new TextView(activity);
        overlay.setTextSize(30);
        overlay.setTextColor(Color.parseColor("#FFFFFF"));
        overlay.setBackgroundColor(Color.parseColor("#88000000"));
        overlay.setGravity(Gravity.CENTER);
        overlay.setVisibility(View.INVISIBLE);
        overlay.setMinWidth(70);
        overlay.setPadding(5, 5, 5, 5);

        WindowManager windowManager = (WindowManager)activity.getWindowManager();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.x = x;
        lp.y = y;
        windowManager.addView(overlay, lp);
        return overlay;
	}
	
	private String getMyCardPhotoPath() {
		// Returns data1 of the first row with content_mimetype 15 for the default my-card id, or
		// null when that id is not positive, the query gives no cursor, or no row matches.
		String result = null;
		long myCardId = CardDataHelper.getDefaultMyCardId(getActivity());
		if (myCardId > 0) {
			Uri uri = ContentUris.withAppendedId(ContactsDataContract.personUri, myCardId);
			Cursor cursor = getActivity().getContentResolver().query(
					uri, 
					new String[] {"data1"}, 
					"content_mimetype=15", null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
				cursor.close();
			}
		}
		
		return result;
	}
	
    /**
     * Create profile list content
     */
	private void setupProfileList() {
		// The adapter belongs to the shared controller, so the list shows whatever group, search
		// and sort the controller currently holds.
		profileListView.setAdapter(groupManager.getCursorAdapter());
		profileListView.setOnScrollListener(this);
		profileListView.setCacheColorHint(0);
		bindLongClickListener();
		profileListView.setOnItemClickListener (new ProfileItemClickListener(this));
	}

	/**
	 * Switch card list between single select and multiple select mode
	 */
    public void toggleEditMode() {
        // 11: single selection mode, 12: multiple selection mode
        if (groupManager.getDisplayMode() == 11) {
            // Change to multiple selection mode
        	groupManager.setDisplayMode (12);
            setSelectAllVisible(true);
        } else {
            // Change to single selection mode
            groupManager.setDisplayMode (11);
            // Reached from any mode other than 11, not only from 12.
            setSelectAllVisible(false);
        }
    }

    /**
     * Initialize "My Card" button
     */
    public void initMyCardButton() {
        // updateAvatar reloads the image only if the photo path changed since the last call;
        // onResume calls this each time.
        updateAvatar();
        myCardView.setClickable(true);
        myCardView.setOnClickListener(this);
    }

	protected void onGroupItemClick(AdapterView parent, View view,
			int position, long id) {
		// In single selection mode this method does nothing.
		if (groupManager.getDisplayMode() == 12) {
			// Multiple selection
			boolean checked = groupManager.toggleCardSelection (id, view.getTop());
			// The returned state sets the check box directly instead of redrawing the whole list.
			CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check_box);
			check.setChecked(checked);
			updateSelectAllIcon ();
		}
	}

	final void updateSelectAllIcon() {
		// When everything is selected the button shows the cancel icon, since pressing it again
		// clears the selection.
		if (groupManager.isSelectAll()) {
			selectAllView.setBackgroundResource(R.drawable.all_pick_cancel);
		} else {
			selectAllView.setBackgroundResource(R.drawable.all_pick);
		}
	}

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.select_all:
        	// toggleSelectAll returns the resulting selection, which is passed on to
        	// onSelectionChanged; the host activity must be a MainActivity or the cast throws.
        	ArrayList<Long> selectedItems = groupManager.toggleSelectAll();
        	((MainActivity)getActivity()).checkLoggedIn();
            onSelectionChanged(selectedItems);
        	updateSelectAllIcon();
        	break;
        case R.id.go_mycard:
            // Two-pane layout opens the my-card activity; otherwise the card viewer opens in
            // my-card mode.
            if (CamCardHDApplication.isShowTwoPane()) {
                Intent intent = new Intent(getActivity(), HDMyCardActivity.class);
                getActivity().startActivity(intent);
            } else {
            	openMyCard();
            }
            break;
        }
    }
    
    /**
     * Empty hook called after select-all changes the selection.
     */
    protected void onSelectionChanged(ArrayList<Long> selectedItems) {	    
    }
	
	private void setupCategoryList(LayoutInflater inflater) {
		// Headers and footer are registered with the controller before its header adapter is
		// fetched and attached.
		addCategoryHeaders(inflater);
		categoryList.setAdapter(groupManager.getHeaderAdapter());
		categoryList.setCacheColorHint(0);
		// Category rows take drops of the card-id ClipData built in startDrag.
		categoryList.setOnDragListener(dragListener);
		categoryList.setOnItemLongClickListener(new GroupSortLongClickListener (this));
		categoryList.setOnItemClickListener (new GroupItemClickListener(this));
	}
	
	private void addCategoryHeaders(LayoutInflater inflater) {
		final int groupItemWidth = getResources().getDimensionPixelSize(R.dimen.category_list_width);
		final int groupItemHeight = getResources().getDimensionPixelSize(R.dimen.category_list_item_height);
		AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(groupItemWidth, groupItemHeight);
		AbsListView.LayoutParams allParams = new AbsListView.LayoutParams(groupItemWidth, groupItemHeight);
		AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(groupItemWidth, groupItemHeight);
		
		// Clearing first means a repeated call does not leave a second set of headers on the
		// controller.
		groupManager.clearHeaderViews();
		ListView.FixedViewInfo allInfo = categoryList.new FixedViewInfo();
		View allView = inflater.inflate(R.layout.category_data_layout, null);
		allView.setLayoutParams(allParams);
		((TextView)allView.findViewById(R.id.category_name)).setText(R.string.label_group_all);
		allInfo.view = allView;
		allInfo.data = null;
		allInfo.isSelectable = true;
		// All is added first, so it sits at position 0 and Ungrouped at position 1, which
		// setCategoryName assumes.
		groupManager.addHeaderView(allInfo);

		ListView.FixedViewInfo listInfo = categoryList.new FixedViewInfo();
		View listView = inflater.inflate(R.layout.category_data_layout, null);
		listView.setLayoutParams(listParams);
		((TextView)listView.findViewById(R.id.category_name)).setText(R.string.ungrouped_label);
		listInfo.view = listView;
		listInfo.data = null;
		listInfo.isSelectable = true;
		groupManager.addHeaderView(listInfo);
		
		groupManager.clearFooterViews();
		ListView.FixedViewInfo addInfo = categoryList.new FixedViewInfo();
		ImageView addView = new ImageView(getActivity());
		addView.setLayoutParams (footerParams);
		addView.setScaleType(ScaleType.CENTER);
		addView.setBackgroundResource(R.drawable.global_btn_bg_selector);
		addView.setImageResource(R.drawable.add_mark);
		addInfo.view = addView;
		addInfo.data = null;
		addInfo.isSelectable = true;
		// The add-group button is a footer, after every group row.
		groupManager.addFooterView(addInfo);
	}
	
	void setCategoryName(int position) {
		String categoryName = null;
		// Positions 0 and 1 are the fixed All and Ungrouped headers; the groups follow them.
		if (position == 0) {
			categoryName = getString (R.string.label_group_all);
		} else if (position == 1) {
			categoryName = getString (R.string.ungrouped_label);
		} else {
			// Group rows start at position 2; for example position 3 reads index 1 of
			// getGroupNames, the second group. Position must lie within the group rows.
			categoryName = (String) groupManager.getGroupNames().get(position - 2);
		}
		groupManager.setGroupName (categoryName);
	}
	
	public static void showAddGroupDialog(Context context) {
		showGroupEditDialog(context,false, null);
	}

	/**
	 * dialog for create group
     * @param selectedCards
     *            Cards being selected before creating new group
	 */
	@SuppressWarnings("rawtypes")
	public static void showGroupEditDialog(Context context, boolean isEdit, ArrayList selectedCards) {

		final int titleId = R.string.add_group;
		AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(titleId);
		View textEntryView = View.inflate(context, R.layout.group_edit, null);
		final EditText editName = (EditText)textEntryView.findViewById(R.id.group_name);
		// Limits the group name with MaxLengthFilter set to 80.
		editName.setFilters(new InputFilter[] {new MaxLengthFilter(80)});
		
		builder.setView(textEntryView);

		// The OK listener gets the EditText, context and pre-selected cards, so the name is read
		// when the button is pressed, not now.
		builder.setPositiveButton(android.R.string.ok, new CreateGroupClickListener(editName,context,selectedCards))
				.setNegativeButton(android.R.string.cancel, new HideKeyboardClickListener(context, editName));
		
		final AlertDialog viewDialog = builder.create();
		// Touching outside does not close the dialog, so a typed name is not lost by accident.
		viewDialog.setCanceledOnTouchOutside(false);
		// The editor-action listener is given the dialog itself so the keyboard action can act on
		// it.
		editName.setOnEditorActionListener(new DoneActionListener (viewDialog));
		viewDialog.show();
	}
	

	public void bindLongClickListener() {
		profileListView.setOnItemLongClickListener(itemLongClickListener);
	}

	@SuppressWarnings("unchecked")
	final void updateLetters() {
		// The index is fetched again from the controller on each call; sort field 0 hides the bar.
		letterIndex = groupManager.getLetterIndex();
		// Sort type 0 sorts by time and has no letter index
		if (groupManager.getSortField() == 0) {
			lettersView.setVisibility(View.GONE);
		} else {
			if (letterIndex != null && !letterIndex.isEmpty()) {
				lettersView.setVisibility(View.VISIBLE);
				Object[] lettersArray = (Object[])letterIndex.keySet().toArray(new String[letterIndex.size()]);
				// Keys are joined in map order; for example keys A, C and M give "ACM".
				StringBuilder letterString = new StringBuilder();
				for (Object letter : lettersArray) {
					letterString.append(letter.toString());
				}
				lettersView.setLetters(letterString);
			} else {
				lettersView.setVisibility(View.GONE);
			}
		}
	}
	
	public void onLetterChanged(String newLetter) {
	}
	
	@Override
	public void onLetterSelecting(int index, String letter) {
		// Cancels the pending hide so the overlay stays up while the user moves along the letter
		// bar.
		handler.removeCallbacks(hideCharRunnable);
		
		// Set selecting letter
		String selectingLetter = null;
		if (letter != null && letter.length() > 0) {
			// Only the first character of the letter is used, both for display and as the index
			// key.
			selectingLetter = letter.charAt(0) + "";
			selectingCharView.setText(selectingLetter + "");
			selectingCharView.setVisibility(View.VISIBLE);
		}
		
		// Hide selecting letter
		handler.postDelayed(hideCharRunnable, charHideDelay);
		
		// Find the item index of name start with specific letter
		if (selectingLetter != null && letterIndex != null && !letterIndex.isEmpty()) {
			int rowIndex = (Integer)letterIndex.get(selectingLetter);
			// Jumps the card list so that the first row of that key comes to the top.
			profileListView.setSelection(rowIndex);
		}
		
		CardUtils.logInfo("ProfileFragment", "handleSelectingChar," + letter + "," + letterIndex);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Needs a non-empty list and a non-empty letter index.
		if (totalItemCount >= 1
				&& letterIndex != null && !letterIndex.isEmpty()) {
			
			int sortType = groupManager.getSortField();
			// Nothing is done when neither the first visible row nor the sort field has changed
			// since the last call.
			if (firstVisibleItem != lastFirstVisibleItem || sortType != lastSortType) {
				lastFirstVisibleItem = firstVisibleItem;
				lastSortType = sortType;
				String topText = null;
				boolean needUpdate = false;
				if (letterIndex != null) {
					Iterator iter = letterIndex.keySet().iterator();
					String oldKey = null;

					// Walks keys in ascending row order; with {A:0, B:5, C:12} and first visible
					// row 7, A and B fall below 7 so oldKey ends as B, and C breaks the loop,
					// giving B; row 5 matches B exactly.
					while (iter.hasNext()) {
						String key = (String) iter.next();
						int rowIndex = (Integer)letterIndex.get(key);
						if (rowIndex == firstVisibleItem) {
							topText = key;
							break;
						} else if (rowIndex < firstVisibleItem) {
							oldKey = key;
						} else {
							break;
						}
					}
					// Without an exact match, use the last key before the first visible row
					if (topText == null) {
						topText = oldKey;
					}
				}
				
				if (sortType == 0 && topText != null) {
					// Under sort type 0 the key is a time in milliseconds, shown as a date.
					topText = DateFormat.format("yyyy-MM-dd", Long.parseLong(topText)).toString();
				}
				if (!TextUtils.isEmpty(topText)) {
					needUpdate = true;
				}
				
				// The letter bar is highlighted only while it is visible, but the overlay text
				// below is updated either way.
				if (needUpdate && lettersView != null && lettersView.getVisibility() == View.VISIBLE) {
					lettersView.selectLetter(topText);
				}
				
				if (needUpdate) {
					selectingCharView.setText(topText);
					selectingCharView.setVisibility(View.VISIBLE);
				}

				// Refresh delay time for hiding selecting letter
				if (needUpdate) {
					handler.removeCallbacks(hideCharRunnable);
					handler.postDelayed(hideCharRunnable, charHideDelay);
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Every scroll state change restarts the hide timer.
		handler.removeCallbacks(hideCharRunnable);
		handler.postDelayed(hideCharRunnable, charHideDelay);
	}

	@Override
	public void onResume() {
		super.onResume();
        try {
            // dismissDialog throws when dialog 105 was never shown; the exception is swallowed so
            // that case is ignored.
            getActivity().dismissDialog(105);
        } catch (Exception e) {}
        
		initMyCardButton ();
		// Bound here and unbound in onPause, so the binding exists only while the fragment is
		// resumed.
		SyncConnectionManager.bindSyncService(getActivity(), 
				syncListener, 
				this);
	}
	
    final void refreshGroupHeader() {
        String groupName = groupManager.getGroupName();
        int cardCount = groupManager.getCardCount();
        // Shows e.g. "All (42)".
        groupNameView.setText(groupName + " (" + cardCount + ")"); 
    }
	
	public void onPause() {
		// The overlay is its own window, so it has to be hidden explicitly or it stays on screen
		// after the fragment leaves.
		selectingCharView.setVisibility(View.INVISIBLE);
		SyncConnectionManager.unbindSyncService (getActivity(), this);
		super.onPause();
	}

	public void onStart() {
	    // Listeners are attached here and the header and letters refreshed, since controller
	    // changes made while the fragment was stopped were not heard.
	    groupManager.addListener(groupChangeListener);
	    groupManager.addItemCheckListener(selectionListener);
	    refreshGroupHeader ();
	    updateLetters ();
		super.onStart();
	}
	
	private void updateAvatar() {
		String curAvatarPath = getMyCardPhotoPath();
		// TextUtils.equals treats two nulls as equal, so with no photo path on the first call the
		// image keeps whatever the layout set.
		if (!TextUtils.equals(curAvatarPath, avatarPath)) {
			avatarPath = curAvatarPath;
			Bitmap bitmap = null;
			if (avatarPath != null) {
				// decodeFile gives null for a missing or unreadable file, which falls through to
				// the default avatar.
				bitmap = BitmapFactory.decodeFile(avatarPath);
			}
			
			if (bitmap != null) {
				myCardView.setImageBitmap(bitmap);
			} else {
				myCardView.setImageResource(R.drawable.mycard_def_avatar);
			}
		}
	}

	public void onStop() {
	    groupManager.removeListener(groupChangeListener);
	    groupManager.removeItemCheckListener(selectionListener);
		super.onStop();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// An existing controller is kept when the fragment attaches again.
		if (groupManager == null) {
			groupManager = ContactListController.getInstance(activity);
		}
		
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        final int screenW = resources.getDimensionPixelSize(R.dimen.group_list_parent_width);
        // Two-pane layout with view type 1 (list beside the detail pane) puts the overlay left of
        // its anchor by half the width the group list doesn't take. For example, 1280 px and screenW 300 give -(640 - 300) / 2
        // = -170. Every other case gives screenW / 2 = 150.
        final int offsetX = CamCardHDApplication.isShowTwoPane() ? 
                (1 == groupManager.getViewType() ? 
                        -(dm.widthPixels / 2 - screenW) / 2 : screenW / 2): screenW / 2;
        // The overlay window is created only once, on the first attach.
        if (selectingCharView == null)
            selectingCharView = createOverlayView(activity, offsetX, 0);
	}
	
    public void onDestroy() {
        // Any exception is swallowed, for example when getActivity returns null after detach.
        try {
            WindowManager windowManager = getActivity().getWindowManager();
            if (null != windowManager) {
                // Removing the view is required because the overlay window is not part of the
                // fragment's view tree.
                windowManager.removeView(selectingCharView);
                selectingCharView = null;
            }
        } catch (Exception e) {} 
        super.onDestroy();
    }
	
    public void scrollToTop(boolean resetLetterIndex) {
        // A cleared index makes onScroll and onLetterSelecting skip their letter work until
        // letterIndex holds entries again.
        if (resetLetterIndex && null != letterIndex) {
            letterIndex.clear();
        }
        if (null != profileListView) {
            // Null checks cover calls made before initViews has set the list.
            profileListView.setSelection(0);
        }
    }
    
    public void scrollToPosition(int position) {
        if (null != profileListView) {
            profileListView.setSelection(position);
        }
    }
    
    public int getFirstVisibleIndex() {
    	// Returns 0 before initViews has set the list.
    	return (null != profileListView)? profileListView.getFirstVisiblePosition(): 0;
    }

    final void smoothScrollNearEdge(int position) {
        // With visible rows 4 to 10, position 5 scrolls to row 4 and position 9 to row 10, keeping
        // a neighbour row in view; positions 6 to 8 do not scroll.
        int first = categoryList.getFirstVisiblePosition();
        int last = categoryList.getLastVisiblePosition();
        if (position <= first + 1) {
            categoryList.smoothScrollToPosition(position - 1);
        } else if (position >= last - 1) {
            categoryList.smoothScrollToPosition(position + 1);
        }
    }
    
	final static void addToGroup(ArrayList selectedItems, long groupId, Context context) {
	    ContactListController profileGroupManager = null;
	    // The context must be an Activity or the cast throws; the controller is passed to the task
	    // only in multiple selection mode, otherwise null.
	    ContactListController instance = ContactListController.getInstance((Activity)context); 
        if (instance != null && instance.getDisplayMode() == 12) {
            profileGroupManager = instance;
        }
		AddMembersToGroupTask task = new AddMembersToGroupTask(context, profileGroupManager);
		task.setContactIds (selectedItems);
		ArrayList<Long> newGroupList = new ArrayList<Long>();
		// The cards are added to exactly one group.
		newGroupList.add(groupId);
		task.setGroupIds (newGroupList);
		task.execute();
	}
	
    private void openMyCard() {
        Intent intent = new Intent(getActivity(), NonTransparentCardsViewPagerActivity.class);
        // The viewer opens with the my-card flag set rather than at a list position.
        intent.putExtra("bundle.is.mycard", true);
        startActivity(intent);
    }
    
    protected void openCardsViewer(int position) {
    	Intent intent = new Intent(getActivity(), CardsViewPagerActivity.class);
    	// Passes the current search, group and sort so the viewer can rebuild the same list and
    	// open at the given position.
    	intent.putExtra("gallery_search_text", groupManager.getSearchKeyword());
    	intent.putExtra("gallery_category_id", groupManager.getGroupId());
    	intent.putExtra("gallery_cur_position", position);
    	intent.putExtra("gallery_sort_type", groupManager.getSortField());
    	intent.putExtra("gallery_order_type", groupManager.getSortOrder());
    	
    	this.startActivity(intent);
    }

    int dragPopupOffsetX;
    int dragPopupOffsetY;
    long lastDragId = Long.MIN_VALUE;
    int lastDropPosition = -1;
    /**
     * Field initializers run at construction, so this is set before setupCategoryList attaches it.
     */
    private View.OnDragListener dragListener = new ProfileDragListener (this);
    /**
     * Assigned in initViews; the public scroll methods null-check it because they may run earlier.
     */
    private AbsListView profileListView;
    /**
     * Defaults to 1, the single-card case; startDrag overwrites it for each drag.
     */
    int dragItemCount = 1;

}
