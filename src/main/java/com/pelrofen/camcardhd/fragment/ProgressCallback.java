package com.pelrofen.camcardhd.fragment;

/**
 * Receives the number of cards packed so far by IntroCardsFragment.packAndEncrypt.
 */
interface ProgressCallback {
    void onProgress(int progress);
}
