/*
 * Shows picked cards in a CardAnimationView and loads their bitmaps on a background HandlerThread.
 * queueCardIds, queueBitmaps and the add and update paths of pickCard post messages, and
 * handleMessage runs them on that thread. The handlers read bitmaps through the content resolver,
 * push them into the view, then call postInvalidate because they are off the UI thread. The
 * listener on the shared ContactListController is registered only between onResume and onPause.
 * The looper starts in onAttach and is quit in onDestroy.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.MainActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.cards.ContactListListener;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.CardAnimationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 名片夹界面
 *
 */
public class PickCardFragment extends HDFragment implements Handler.Callback {

    private View rootView;
	private CardAnimationView animationView;
	private ContactListListener cardListener;
	private ContactListController cardManager;
	/**
	 * Bound to the background looper, so every message handler below runs off the main thread.
	 */
	private Handler handler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		cardManager = ContactListController.getInstance(activity);
		
		HandlerThread handlerThread = new HandlerThread("PickCard",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper(), this);
	}
	
	@Override
	public void onDestroy() {
		if (handler != null) {
			// Quitting the looper ends the background thread, and messages still pending are
			// discarded.
			handler.getLooper().quit();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (cardListener == null) {
			// Created only once per fragment instance, so the same listener object is added in
			// onResume and removed in onPause.
			cardListener = new PickCardCallback(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        // The inflated view is kept and returned again on later calls, so the animation view and
        // its cards survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pick_card, null, false);
            animationView = (CardAnimationView) rootView.findViewById(R.id.pick_animation_view);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // Uses a software layer with anti-aliasing and bitmap filtering for the animation
            // view.
            animationView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }
		return rootView;
	}

	private void addCardBitmap(Bitmap bitmap, long cardId, int groupId) {
		animationView.addCardBitmap(bitmap, cardId, groupId);
	}

	private void addBitmaps(Map<Long, Bitmap> images, Map<Long, Integer> contactMap) {
		animationView.addBitmaps(images, contactMap);
	}

	public void queueCardIds(ArrayList<Long> cardIds) {
		if (handler != null) {
			// Handled by addMoreCards on the background thread.
			handler.sendMessage(handler.obtainMessage(PickCardFragment.MSG_ADD_MORE_CARD, cardIds));
		}
	}

	public void queueBitmaps(Map<Long, Integer> contactMap) {
		if (handler != null) {
			// Handled by loadBitmaps on the background thread; map values are group ids.
			handler.sendMessage(handler.obtainMessage(PickCardFragment.MSG_ADD_MORE_IMAGES, contactMap));
		}
	}

	private void resetAnimation() {
		animationView.resetAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(cardManager != null){
		    cardManager.removeListener(cardListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(cardManager != null){
		    cardManager.addListener(cardListener);
		}
	}

	@Override
	public void onDetach() {
		// onAttach fetches the controller again.
		cardManager = null;
		super.onDetach();
	}

	private void addCard(long card, int position) {
		// The bitmap is loaded on the calling thread; from handleMessage the position argument is
		// msg.arg2, which holds the group id.
		addCardBitmap(loadCardBitmap(card), card, position);
	}

	private void showInitialCards(final ArrayList<Long> initialCardsId) {
		if(initialCardsId != null && !initialCardsId.isEmpty()){
		    // The first id is passed to setFirstCard without a bitmap; each later id has its
		    // bitmap loaded here.
		    animationView.setFirstCard(initialCardsId.get(0));
		    if(initialCardsId.size() > 1){
		        for (int i = 1; i < initialCardsId.size(); ++i) {
		            Long id = initialCardsId.get(i);
		            animationView.addCardBitmap(loadCardBitmap(id), id);
		        }
		    }
		    animationView.postInvalidate();
		}
		
	}

	void pickCard(long card, boolean isAdd, int groupId) {
		// A negative card id resets the animation at once on the caller's thread; no message is
		// posted.
		if (card < 0) {
			resetAnimation();
		} else if (isAdd) {
			if (handler != null) {
				// arg1 is 1 to mark an add, and arg2 carries the group id.
				handler.sendMessage(handler.obtainMessage(PickCardFragment.MSG_ADD_CARD, 1, groupId, Long.valueOf(card)));
			}
		} else {
			ArrayList<Long> cardIds = new ArrayList<Long>();
			cardIds.add(card);

			ArrayList<Long> selectedIds = cardManager.getSelectedIds();
			// at most 8 cards are shown at once
			int restCount = 8 - (animationView.getCardCount() - 1);

			if (restCount > 0 && selectedIds != null
					&& !selectedIds.isEmpty()) {
				ArrayList<Long> cardIdsOnScreen = animationView.getCardIds();
				Map<Long, Integer> contactMap = ((MainActivity) this.getActivity())
						.buildContactMap(selectedIds);
				// The first pass takes contact-map ids that are not on screen and whose group
				// value lies between 0 and 7 inclusive, using up restCount.
				for (Long id : contactMap.keySet()) {
					if ((cardIdsOnScreen == null || !cardIdsOnScreen
							.contains(id))
							&& (contactMap.get(id).intValue() > -1)
							&& (contactMap.get(id).intValue() < 8)) {
						cardIds.add(id);
						--restCount;
						if (restCount <= 0) {
							break;
						}
					}
				}

				cardIdsOnScreen = animationView.getCardIds();
				// The second pass fills from the selected ids that are neither on screen nor
				// already chosen.
				for (Long id : selectedIds) {
					if (!cardIdsOnScreen.contains(id) && !cardIds.contains(id)) {
						cardIds.add(id);
						--restCount;
						if (restCount <= 0) {
							break;
						}
					}
				}
			}

			if (handler != null) {
				// Shown by showInitialCards, with the picked card first in the list.
				handler.sendMessage(handler.obtainMessage(PickCardFragment.MSG_UPDATE_CARDS, 0, groupId, cardIds));
			}
		}
	}

	private Bitmap loadCardBitmap(long card) {

		// Reads rows of data type 12 for the contact; column data1 is handed to getCardAnimBitmap.
		// A null cursor or null bitmap falls back to the default drawable, but a cursor with no
		// rows leaves the result null.
		Cursor itemCursor = CardDataHelper.queryContactDataByType(card,
				12, getActivity()
						.getContentResolver());

		Bitmap bitmap = null;
		if (itemCursor != null) {
			if (itemCursor.moveToFirst()) {
				String face = itemCursor.getString(itemCursor
						.getColumnIndex("data1"));
				bitmap = CardUtils.getCardAnimBitmap(
						(Context) getActivity(), face);
				if (bitmap == null) {
					bitmap = CardUtils.decodeResourceSafe(
							getResources(), R.drawable.card_anim_default);
				}
			}
			itemCursor.close();
		} else {
			bitmap = CardUtils.decodeResourceSafe(getResources(),
					R.drawable.card_anim_default);
		}

		return bitmap;
	}

	private void addMoreCards(ArrayList<Long> moreCards) {
		// Queues the given ids, then fills the free slots up to 8 from the selected ids; for
		// example, 5 cards on screen leave room for 3 more.
		animationView.queueCardIds(moreCards);

		ArrayList<Long> selectedIds = cardManager.getSelectedIds();

		int restCount = 8
				- animationView.getCardCount();
		if (restCount > 0 && selectedIds != null && !selectedIds.isEmpty()) {
			ArrayList<Long> cardIdsOnScreen = animationView.getCardIds();
			for (Long id : selectedIds) {
				if (cardIdsOnScreen == null
						|| !cardIdsOnScreen.contains(id)) {
					animationView.addCardBitmap(loadCardBitmap(id), id);
					--restCount;
					if (restCount <= 0) {
						break;
					}
				}
			}
		}

		animationView.postInvalidate();
	}

	private void loadBitmaps(Map<Long, Integer> contactMap) {

		if (contactMap != null && !contactMap.isEmpty()) {
			Map<Long, Bitmap> images = new HashMap<Long, Bitmap>(
					contactMap.size());

			long begin = System.currentTimeMillis();
			Cursor itemCursor = null;
			// The key set prints as [4, 9], which becomes (4, 9) for the SQL IN clause.
			String idsStr = contactMap.keySet().toString();
			idsStr = idsStr.replace("[", "(").replace("]", ")");

			String where = "content_mimetype=12 AND contact_id in" + idsStr;

			itemCursor = getActivity().getContentResolver().query(
					ContactsDataContract.CONTENT_URI,
					new String[] { "_id",
							"data1",
							"contact_id" }, where, null, null);

			if (itemCursor != null) {
				if (itemCursor.moveToFirst()) {
					do {
						String face = itemCursor.getString(1);
						Long contactId = itemCursor.getLong(2);
						int groupId = contactMap.get(contactId).intValue();

						Bitmap bitmap = CardUtils.getCardAnimBitmap(
								(Context) getActivity(), face);
						if (bitmap == null) {
							bitmap = CardUtils.decodeResourceSafe(
									getResources(), R.drawable.card_anim_default);
						}

						images.put(contactId, bitmap);
					} while (itemCursor.moveToNext());
				}

				itemCursor.close();
			}

			// Every id without a matching row gets the default bitmap, so images has an entry for
			// each key in contactMap.
			for (Long id : contactMap.keySet()) {
				if (!images.containsKey(id)) {
					images.put(id, CardUtils.decodeResourceSafe(
							getResources(), R.drawable.card_anim_default));
				}
			}

			long end = System.currentTimeMillis();
			// Logs the query time and the time to add bitmaps to the view.
			CardUtils.logInfo("", "query time=" + (end - begin));

			begin = System.currentTimeMillis();
			addBitmaps(images,contactMap);
			end = System.currentTimeMillis();
			CardUtils.logInfo("", "add bitmap time=" + (end - begin));

			animationView.postInvalidate();
		}
	}

	private static final int MSG_ADD_CARD = 102;
	private static final int MSG_ADD_MORE_CARD = 101;
	private static final int MSG_ADD_MORE_IMAGES = 100;
	private static final int MSG_UPDATE_CARDS = 103;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ADD_MORE_CARD:
			addMoreCards((ArrayList<Long>) msg.obj);
			break;
		case MSG_ADD_CARD:
			addCard((Long) msg.obj, msg.arg2);
			break;
		case MSG_ADD_MORE_IMAGES:
			loadBitmaps((Map<Long, Integer>) msg.obj);
			break;
		case MSG_UPDATE_CARDS:
			showInitialCards((ArrayList<Long>) msg.obj);
			break;
		default:
			break;
		}
		// Returning false also lets the Handler's own handleMessage run, which is the base no-op
		// here.
		return false;
	}
}
