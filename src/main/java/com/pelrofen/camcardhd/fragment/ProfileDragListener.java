/*
 * Drives dragging cards onto the group list. Drag start turns search mode off, and drag end turns
 * it back on and restores the scroll position saved on entry. While moving, it tracks the row
 * under the pointer in fragment.lastDragId and highlights it and shows a hint popup only when that
 * row changes. A drop dispatches the card ids by target id: -2 deletes them, -3 opens the
 * new-group dialog and any other id adds them to that group. Exit and drop both fall through to a
 * reset that hides the popup and clears the highlight.
 */
package com.pelrofen.camcardhd.fragment;

import android.database.Cursor;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.pelrofen.camcardhd.MainActivity;
import com.pelrofen.camcardhd.R;

import java.util.ArrayList;

class ProfileDragListener implements View.OnDragListener {
	final ProfileFragment fragment;

	ProfileDragListener(ProfileFragment f) {
		fragment = f;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// The currently shown group is never a valid target; both the location and the drop checks
		// exclude it.
		long allCardId = fragment.groupManager.getGroupId();
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			((MainActivity) fragment.getActivity()).enterSearchMode(false);
			// return true to keep receiving drag events
			return true;
		case DragEvent.ACTION_DRAG_ENTERED:
			// remember the scroll position to restore it when the drag ends
			fragment.lastDropPosition = fragment.categoryList.getFirstVisiblePosition();
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			// change position & show hint views, while dragging
			int x = (int) event.getX();
			int y = (int) event.getY();
			AbsListView categoryView0 = (AbsListView) v;
			ListAdapter adapter = categoryView0.getAdapter();
			int dragToIndex = categoryView0.pointToPosition(x, y);
			// Keeping the previous id lets the popup be rebuilt only when the pointer crosses onto
			// another row, not on every move.
			long oldDragId = fragment.lastDragId;
			fragment.lastDragId = categoryView0.pointToRowId(x, y);
			if (fragment.lastDragId != allCardId
					&& fragment.lastDragId != -1L
					&& oldDragId != fragment.lastDragId
					&& dragToIndex != AbsListView.INVALID_POSITION) {
				// highlight the drop target and show a hint
				fragment.groupManager.setGroupAdapterId(fragment.lastDragId);
				fragment.categoryList.invalidateViews();

				// Position 1 gets the remove-from-all hint and the last position the new-group
				// hint; other rows name the target group from their cursor row.
				if (dragToIndex == 1) {
					// allcard
					fragment.deleteHintView
							.setText(fragment.getString(
									R.string.c_lable_rm_from_allgroup,
									fragment.dragItemCount));
					fragment.dragPopup.setContentView(fragment.deleteHintView);
					fragment.dragPopup.showAsDropDown(fragment.groupNameView,
							fragment.dragPopupOffsetX, fragment.dragPopupOffsetY);
				} else if (dragToIndex == adapter.getCount() - 1) {
					// add new group
					fragment.deleteHintView
							.setText(fragment.getString(
									R.string.c_lable_addcard_newgroup,
									fragment.dragItemCount));
					fragment.dragPopup.setContentView(fragment.deleteHintView);
					fragment.dragPopup.showAsDropDown(fragment.groupNameView,
							fragment.dragPopupOffsetX, fragment.dragPopupOffsetY);
				} else {
					// add to group
					if (dragToIndex != adapter.getCount() - 1) {
						Cursor cursor = (Cursor) adapter.getItem(dragToIndex);
						if (cursor != null) {
							String name = cursor.getString(cursor
									.getColumnIndex("group_name"));
							fragment.deleteHintView.setText(fragment
									.getString(R.string.c_lable_drag_to_group,
											fragment.dragItemCount, name));
						}
						fragment.dragPopup.setContentView(fragment.deleteHintView);
						fragment.dragPopup.showAsDropDown(fragment.groupNameView,
								fragment.dragPopupOffsetX, fragment.dragPopupOffsetY);
					} else {
						fragment.dragPopup.dismiss();
					}
				}
			} else if (oldDragId != fragment.lastDragId) {
				fragment.dragPopup.dismiss();
			}

			if (dragToIndex != AbsListView.INVALID_POSITION) {
				fragment.smoothScrollNearEdge(dragToIndex);
			}
			return true;
		case DragEvent.ACTION_DRAG_EXITED:
			break;
		case DragEvent.ACTION_DROP:
			if (fragment.lastDragId != allCardId
					&& fragment.lastDragId != -1L
					&& fragment.lastDragId != Long.MIN_VALUE) {
				ArrayList<Long> cardIds = new ArrayList<Long>();
				// Each clip item's text must parse as a long card id, or Long.parseLong throws
				// NumberFormatException.
				for (int i = 0; i < event.getClipData().getItemCount(); i++) {
					long id = Long.parseLong((String) event.getClipData()
							.getItemAt(i).getText());
					cardIds.add(id);
				}
				if (fragment.lastDragId == -2L) { // delete
					MainActivity.deleteContacts(fragment.getActivity(),
							cardIds,
							1,
							fragment.groupManager.getGroupId(), fragment.groupManager);
				} else if (fragment.lastDragId == -3L) { // add group
					ProfileFragment.showGroupEditDialog(fragment.getActivity(), true, cardIds);
				} else { // add to group
					ProfileFragment.addToGroup(cardIds, fragment.lastDragId,
							fragment.getActivity());
				}
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			((MainActivity) fragment.getActivity()).enterSearchMode(true);
			fragment.categoryList.smoothScrollToPosition(fragment.lastDropPosition);
			// -1 marks that no scroll position is saved.
			fragment.lastDropPosition = -1;
			return true;
		default:
			return true;
		}
		// remove the hint and the drop target highlight
		fragment.dragPopup.dismiss();
		// Resetting to Long.MIN_VALUE also makes the next location event see a changed id and
		// redraw the popup.
		fragment.lastDragId = Long.MIN_VALUE;
		fragment.groupManager.setGroupAdapterId(fragment.lastDragId);
		fragment.categoryList.invalidateViews();
		return true;
	}
}
