/*
 * Callback that asks the fragment behind the given PasswordCheckListener to update its password
 * preferences.
 */
package com.pelrofen.camcardhd.fragment;

class RefreshRunnable implements Runnable {

    final PasswordCheckListener owner;
    RefreshRunnable(PasswordCheckListener owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.fragment.updatePasswordPreferences();
    }
    
}
