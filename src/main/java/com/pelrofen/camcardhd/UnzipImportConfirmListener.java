/*
 * On confirmation, deletes the group, note and website files named by each card in the adapter,
 * using the activity's removeFile, then closes the activity.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.fragment.CardItem;

class UnzipImportConfirmListener implements DialogInterface.OnClickListener {
   
    final UnzipIntroCardActivity activity;

    UnzipImportConfirmListener(UnzipIntroCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Walks every adapter item, not only the selected ones.
        for (int i=0; i<activity.adapter.getCount(); i++) {
            CardItem item = (CardItem)activity.adapter.getItem(i);
            activity.removeFile(item.group);
            activity.removeFile(item.note);
            activity.removeFile(item.website);
        }
        activity.finish();
    }
}
