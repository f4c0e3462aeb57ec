/*
 * Confirmation handler that starts a DeleteCardsTask with the stored list, id, mode and callback,
 * which are fixed when the listener is built.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelrofen.camcardhd.cards.DataLoadListener;

import java.util.ArrayList;

final class ConfirmTaskListener implements android.content.DialogInterface.OnClickListener {
    final long id;
    final ArrayList list;
    final int mode;
    final DataLoadListener callback;

    /**
     * The which index is ignored, so every button this listener is attached to triggers the
     * deletion.
     */
    public void onClick(DialogInterface dialoginterface, int i) {
        (new DeleteCardsTask(activity, list, id, mode, callback)).execute(new Boolean[0]);
    }

    final Activity activity;

    ConfirmTaskListener(Activity activity1, ArrayList arraylist, long l, int i, DataLoadListener dataloadlistener) {
        activity = activity1;
        list = arraylist;
        id = l;
        mode = i;
        callback = dataloadlistener;
    }
}
