/*
 * Finds every card whose recognize_state is 1, looks up its image data rows (mimetype 12), and
 * starts BCRService once per row with the card id and image path. The work is two queries on a
 * background thread, and nothing is reported back to the activity.
 */
package com.pelrofen.camcardhd;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.model.BCRService;
import com.pelrofen.camcardhd.model.CardUtils;

import java.util.ArrayList;

class UnrecognizedCardsTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	final MainActivity activity;
	public UnrecognizedCardsTask(MainActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	@Override
	protected Void doInBackground(Void... params) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(CardsContract.CONTENT_URI,
				new String[] { "_id" }, "recognize_state=1", null,
				null);
		if (cursor != null) {
			ArrayList<Long> cardIds = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				cardIds.add(cursor.getLong(0));
			}
			cursor.close();
			// An empty list skips the second query; ids such as [3, 8] become the clause
			// contact_id IN (3, 8).
			if (!cardIds.isEmpty()) {
				String cardIdsStr = cardIds.toString();

				Cursor resultCursor = contentResolver.query(
						ContactsDataContract.CONTENT_URI, new String[] {
								"data1", "contact_id" },

						("contact_id IN " + cardIdsStr.replace("[", "(")
								.replace("]", ")") + " AND content_mimetype=12"),
						null, null);
				if (resultCursor != null) {
					while (resultCursor.moveToNext()) {
						String fileName = resultCursor.getString(0);
						long cardId = resultCursor.getLong(1);
						CardUtils.logInfo(
								"MainActivity",
								"un recognize card:" + cardId + ","
										+ fileName);
						// A card with several mimetype-12 rows starts the service once for each
						// row.
						Intent intent = new Intent(context,
								BCRService.class);
						intent.putExtra("BCRService.cardId", cardId);
						intent.putExtra("BCRService.fileName", fileName);
						context.startService(intent);
					}
					resultCursor.close();
				}
			}
		}
		return null;
	}

}
