package com.pelrofen.camcardhd.view;

/**
 * Told by LettersView which letter the finger is on (while touching) and which one it left on.
 */
public interface LetterListener {
    void onLetterSelecting(int index, String letter);

    void onLetterChanged(String letter);
}
