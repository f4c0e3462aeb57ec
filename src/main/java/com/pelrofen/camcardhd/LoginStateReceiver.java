package com.pelrofen.camcardhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * CheckLoginStateActivity's receiver for a change of the login state: the activity's screen is
 * closed when the account it showed is gone. The activity keeps it but never registers it.
 */
class LoginStateReceiver extends BroadcastReceiver {

    final CheckLoginStateActivity activity;

    LoginStateReceiver(CheckLoginStateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
