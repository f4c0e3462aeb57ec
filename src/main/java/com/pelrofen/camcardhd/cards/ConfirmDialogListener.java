/*
 * On confirming the dialog, logs the action and passes the detail view's contact id and owner
 * activity to CardDataHelper.deleteContactImages.
 */
package com.pelrofen.camcardhd.cards;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.log.ActionLogger;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final DetailViewEntity cardDetail;

    ConfirmDialogListener(DetailViewEntity cardDetail) {
        this.cardDetail = cardDetail;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionLogger.logAction(2032);
        CardDataHelper.deleteContactImages(cardDetail.contactId, cardDetail.ownerActivity);
    }
}
