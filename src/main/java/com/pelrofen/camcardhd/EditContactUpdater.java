/*
 * Pushes the activity's current contactBounds to the card image fragment when run, doing nothing
 * while no fragment is attached.
 */
package com.pelrofen.camcardhd;

class EditContactUpdater implements Runnable {

    EditContactUpdater(final EditContactActivity activity) {
        this.activity = activity;
    }

    final EditContactActivity activity;

    @Override
    public void run() {
        if (activity.cardImageFragment != null) {
            activity.cardImageFragment
                    .setRects(activity.contactBounds);
        }
    }

}
