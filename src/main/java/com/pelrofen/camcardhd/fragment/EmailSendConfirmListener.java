package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.log.ActionLogger;

/**
 * Handles the confirm dialog: logs the action first, then starts sending, for any button wired to
 * this listener.
 */
class EmailSendConfirmListener implements DialogInterface.OnClickListener {

    /** The fragment. */
    final EmailGroupSendFragment fragment;

    /**
     * Instantiates a new email send confirm listener.
     * 
     * @param fragment
     *            the fragment
     */
    EmailSendConfirmListener(EmailGroupSendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionLogger.logAction(2020);
        fragment.sendEmails();
    }

}
