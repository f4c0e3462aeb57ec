package com.pelrofen.tsapp.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelrofen.camcardhd.LauncherActivity;
import com.pelrofen.tsapp.message.MessageService;

/**
 * Logs out in the background (SyncSettingFragment.logout), stops the message and sync services,
 * then closes the screen. Unless exit is set, the launcher opens again, which offers the login.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {
    final Activity activity;
    final boolean exit;

    public LogoutTask(Activity activity, boolean exit) {
        this.activity = activity;
        this.exit = exit;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SyncSettingFragment.logout(activity);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.stopService(new Intent(activity.getApplicationContext(), MessageService.class));
        Intent stop = new Intent(activity.getApplicationContext(), SyncService.class);
        stop.setAction("com.pelrofen.camcard_STOP");
        activity.startService(stop);
        if (!exit) {
            Intent launcher = new Intent(activity, LauncherActivity.class);
            launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launcher);
        }
        activity.finish();
    }
}
