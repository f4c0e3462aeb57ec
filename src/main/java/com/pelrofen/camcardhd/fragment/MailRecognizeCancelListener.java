/*
 * Cancel button for the mail recognize dialog; it only passes false to CardUtils.setDialogShowing
 * and leaves the fragment untouched.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardUtils;

class MailRecognizeCancelListener implements DialogInterface.OnClickListener {
    final MailRecognizeFragment fragment;
    MailRecognizeCancelListener(MailRecognizeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CardUtils.setDialogShowing(dialog, false);
    }
}
