/*
 * Dialog button handler that calls MainActivity.openMarketLicense with the activity, whatever
 * button index it receives.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;

class RefreshListListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    RefreshListListener(MainActivity activity1) {
        activity = activity1;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        MainActivity.openMarketLicense(activity);
    }
}
