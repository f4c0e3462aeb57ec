/*
 * Click handler for a two-item delete choice over list. Item 0 runs a DeleteCardsTask in mode 2,
 * and item 1 passes the same list, id and callback to MainActivity.deleteContacts in mode 3.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelrofen.camcardhd.cards.DataLoadListener;

import java.util.ArrayList;

final class ChoiceDialogListener implements android.content.DialogInterface.OnClickListener {
    final long id;
    final ArrayList list;
    final DataLoadListener callback;

    public void onClick(DialogInterface dialoginterface, int i) {
        switch (i) {
            case 0:
                (new DeleteCardsTask(activity, list, id, 2, callback)).execute(new Boolean[0]);
                break;
            case 1:
                MainActivity.deleteContacts(activity, list, 3, id, callback);
                break;
            // Any other index only reaches the dismiss below.
            default:
                break;
        }
        dialoginterface.dismiss();
    }

    final Activity activity;

    ChoiceDialogListener(Activity activity, ArrayList list, long id, DataLoadListener callback) {
        this.activity = activity;
        this.list = list;
        this.id = id;
        this.callback = callback;
    }
}
