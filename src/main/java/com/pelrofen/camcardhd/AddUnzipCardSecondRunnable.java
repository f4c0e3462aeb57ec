/*
 * Appends one card item to the unzip activity's list adapter when run, doing exactly what
 * AddUnzipCardRunnable does with the same two fields.
 */
package com.pelrofen.camcardhd;

import com.pelrofen.camcardhd.fragment.CardItem;

class AddUnzipCardSecondRunnable implements Runnable {
    final UnzipIntroCardActivity activity;
    final CardItem card;

    AddUnzipCardSecondRunnable(UnzipIntroCardActivity activity, CardItem card) {
        this.activity = activity;
        this.card = card;
    }

    @Override
    public void run() {
        activity.adapter.add(card);
    }
}
