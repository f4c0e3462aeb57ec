/*
 * Passes contact list events on to ProfileFragment after the base listener has handled them. A
 * letter index change refreshes the letters, a data reset rebuilds the group header, and a
 * select-all change updates the select-all icon.
 */
package com.pelrofen.camcardhd.fragment;

import java.util.HashMap;

import com.pelrofen.camcardhd.cards.EmptyContactListListener;

class ProfileSyncCallback extends EmptyContactListListener {

    final ProfileFragment fragment;
    ProfileSyncCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLetterIndexChanged(HashMap hashmap) {
        super.onLetterIndexChanged(hashmap);
        fragment.updateLetters();
    }

    @Override
    public void onDataReset() {
        super.onDataReset();
        fragment.refreshGroupHeader();
    }

    @Override
    public void onSelectAllChanged(boolean value) {
        super.onSelectAllChanged(value);
        fragment.updateSelectAllIcon();
    }
}
