/*
 * Wraps the activity's adjustAddButtonMargins in a Runnable so the add-button margin update can be
 * posted or run later.
 */
package com.pelrofen.camcardhd;

class EditContactRefreshRunnable implements Runnable {

    EditContactRefreshRunnable(final EditContactActivity activity) {
        this.activity = activity;
    }

    final EditContactActivity activity;

    @Override
    public void run() {
        activity.adjustAddButtonMargins();
    }

}
