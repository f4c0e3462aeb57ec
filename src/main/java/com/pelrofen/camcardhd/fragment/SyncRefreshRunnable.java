/*
 * Calls initMyCardButton on the profile fragment, reached through the ProfileSyncStatusListener
 * that posted this runnable.
 */
package com.pelrofen.camcardhd.fragment;

class SyncRefreshRunnable implements Runnable {

    final ProfileSyncStatusListener listener;
    SyncRefreshRunnable(ProfileSyncStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.initMyCardButton();
    }
}
