/*
 * Appends one card item to the unzip activity's list adapter when run; both the activity and the
 * card are fixed at construction.
 */
package com.pelrofen.camcardhd;

import com.pelrofen.camcardhd.fragment.CardItem;

class AddUnzipCardRunnable implements Runnable {
    final UnzipIntroCardActivity activity;
    final CardItem card;

    AddUnzipCardRunnable(UnzipIntroCardActivity activity, CardItem card) {
        this.activity = activity;
        this.card = card;
    }

    @Override
    public void run() {
        activity.adapter.add(card);
    }
}
