/*
 * Hides the deal layout when clicked and runs the DealImage activity's run method on a new
 * background thread.
 */
package com.pelrofen.camcardhd;

import android.view.View;

class DealImageClickListener implements View.OnClickListener {

    DealImageClickListener(final DealImage activity) {
        this.activity = activity;
    }

    final DealImage activity;

    @Override
    public void onClick(View v) {
        activity.findViewById(R.id.dealRelativeLayout).setVisibility(
                View.GONE);
        new Thread(activity).start();
    }

}
