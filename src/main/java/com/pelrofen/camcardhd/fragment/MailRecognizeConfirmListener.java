/*
 * Confirm button for the mail recognize dialog. It runs the fragment's recognizeMail and passes
 * the inverse of the result to setDialogShowing, so true is passed only when recognition returns
 * false.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardUtils;

class MailRecognizeConfirmListener implements DialogInterface.OnClickListener {

    final MailRecognizeFragment fragment;

    MailRecognizeConfirmListener(MailRecognizeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean recognizeResult = fragment.recognizeMail();
        CardUtils.setDialogShowing(dialog, !recognizeResult);
    }
}
