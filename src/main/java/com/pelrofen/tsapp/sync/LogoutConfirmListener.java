/*
 * Runs when OK is pressed in the logout dialog, starting a LogoutTask on the fragment's activity
 * with false as its flag.
 */
package com.pelrofen.tsapp.sync;

import android.content.DialogInterface;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final LogoutClickListener owner ;
    LogoutConfirmListener(LogoutClickListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogoutTask logoutTask = new LogoutTask(owner.fragment.getActivity(), false);
        logoutTask.execute();
        
    }
}
