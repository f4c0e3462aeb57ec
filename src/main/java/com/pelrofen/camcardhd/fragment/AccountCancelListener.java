/*
 * Handles a click on the dialog it is attached to by passing the dialog and false to
 * CardUtils.setDialogShowing, whichever button was pressed.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;

import com.pelrofen.camcardhd.model.CardUtils;

class AccountCancelListener implements DialogInterface.OnClickListener
{
    final ChooseAccountsDialogFragment fragment;

    AccountCancelListener(ChooseAccountsDialogFragment fr)
    {
        this.fragment = fr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        CardUtils.setDialogShowing(dialog, false);
    }
}
