/*
 * Starts MainActivity from the given activity and then finishes that activity, so the caller's
 * screen is replaced by the main screen.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.Intent;

final class RestartMainRunnable implements Runnable {

    final Activity activity;

    RestartMainRunnable(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        Intent intent = new Intent(activity, com.pelrofen.camcardhd.MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
