/*
 * Hides the profile fragment's selectingCharView when run, and does nothing if that view is null;
 * INVISIBLE keeps the view's layout space.
 */
package com.pelrofen.camcardhd.fragment;

import android.view.View;

class HideProgressRunnable implements Runnable {

    final ProfileFragment fragment;
    HideProgressRunnable(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.selectingCharView != null) {
            fragment.selectingCharView.setVisibility(View.INVISIBLE);
        }
    }
}
