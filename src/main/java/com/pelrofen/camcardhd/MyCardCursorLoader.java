/*
 * Cursor loader whose onCursorLoaded saves the activity's old card count in the callbacks and
 * stores the new count (0 for a null cursor). It then hands the cursor to bindCursor.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class MyCardCursorLoader extends ObservingCursorLoader {
	
    final MyCardLoaderCallbacks owner;
    
    MyCardCursorLoader (MyCardLoaderCallbacks ownerobj, Context context, Uri uri, String[] aString, String s, String as[], String s1) {
        super(context, uri, aString, s, as, s1);
    	owner = ownerobj;
    }

    public void onCursorLoaded(Cursor cursor)
    {
        // previousCount must be taken before cardCount is overwritten, because updateView compares
        // the two.
        owner.previousCount = owner.activity.cardCount;
        if(cursor != null)
            owner.activity.cardCount = cursor.getCount();
        else
            owner.activity.cardCount = 0;
        owner.activity.bindCursor(cursor);
    }
}
