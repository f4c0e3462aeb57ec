/*
 * Dialog button that logs action 2019 and, when the intro fragment holds at least one card, starts
 * a ZipExportTask that packs the cards and emails the result. An empty list returns early without
 * starting a task. Both paths pass true to setDialogShowing.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.log.ActionLogger;
import com.pelrofen.camcardhd.model.CardUtils;

class PreviewEmailClickListener implements DialogInterface.OnClickListener {

    final IntroCardsFragment fragment;

    PreviewEmailClickListener(IntroCardsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CardUtils.logInfo("IntroCardsFragment", "preview email,mCardItemList.size=" + fragment.cardList.size());
        ActionLogger.logAction(2019);
        if (fragment.cardList.size() <= 0) {
            CardUtils.setDialogShowing(dialog, true);
            return;
        }
        ZipExportTask task = new ZipExportTask(fragment);
        task.execute();
        CardUtils.setDialogShowing(dialog, true);
    }
}
