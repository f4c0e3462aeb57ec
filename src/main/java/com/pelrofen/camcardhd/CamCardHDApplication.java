package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.fragment.SettingLanguageFragment;
import com.pelrofen.camcardhd.model.Constants;
import com.pelrofen.camcardhd.model.CrashReportHandler;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.tsapp.ServerSelector;

/**
 * The application: installs the outer library's callbacks and the cloud transport, prepares the
 * recognition engine off the main thread and keeps the login state flag (loginState: 110 after a
 * login, 120 when a new login is required). getWidth/getHeight count the live activities.
 */
public class CamCardHDApplication extends Application implements ImageSizeProvider {

    static int loginState;

    public static String CLIENT_ID;
    public static String CLIENT_SECRET;

    /** The values the tsapp layer reads through CamCardAppCallback. */
    public static String clientId;
    static String deviceId;
    public static String clientApp;

    static String appVersion;
    static String channel;

    public static String recognizeLanguages;

    /** Result of the last update check (UpdateAppActivity.sendReport). */
    static boolean updateEnabled;
    static String updateUrl;

    private static CamCardHDApplication instance;

    private int liveActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CamCardUtil.setOuterUtil(new CamCardAppCallback(this));
        EurekaClient.setLogger(new ServerSelector());
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(
                getString(R.string.bcr_error_report_email),
                getString(isFullVersion() ? R.string.bcr_error_report_full_subject
                        : R.string.bcr_error_report_lite_subject), this));

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        clientId = deviceId;
        appVersion = getString(R.string.app_version);
        channel = isFullVersion() ? "full" : "lite";
        clientApp = "CamCardHD_Android_" + appVersion;
        CLIENT_ID = clientId;
        CLIENT_SECRET = clientApp;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SettingLanguageFragment.applyLanguageSettings(prefs);
        StringBuilder languages = new StringBuilder();
        for (String key : Constants.languageSettingKeys) {
            if (prefs.getBoolean(key, "setting_language_english".equals(key))) {
                int id = getResources().getIdentifier(
                        "lang_" + key.substring("setting_language_".length()), "string", getPackageName());
                if (languages.length() > 0) {
                    languages.append(", ");
                }
                languages.append(getString(id));
            }
        }
        recognizeLanguages = languages.toString();

        // A host without a package installer (the JVM here) names the library folder in the
        // setting native.libDir.
        String libDir = getApplicationInfo().nativeLibraryDir;
        BCREngine.setLibPath(libDir != null ? libDir : System.getProperty("native.libDir"));
        long userId = prefs.getLong("Account_ID", -1);
        new Thread(new InitEngineTask(this, userId > 0, userId)).start();
    }

    public static void setLoginState(int state) {
        loginState = state;
    }

    /** Tablet layout with the list and the detail side by side: a large screen in landscape. */
    public static boolean isShowTwoPane() {
        return isLargeScreen() && instance.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen() {
        int size = instance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Edition check: no licence is held here, so this is the lite edition. */
    public static boolean isFullVersion(Context context) {
        return false;
    }

    public static boolean isFullVersionOf(Activity activity) {
        return isFullVersion(activity);
    }

    public boolean isFullVersion() {
        return isFullVersion(this);
    }

    /** Licence level of the edition; 0 is the lite edition. */
    public int getLanguageLevel() {
        return 0;
    }

    /** The lite edition's ads; no ad service is reachable from this host, so nothing is shown. */
    public static void refreshAds(Activity activity) {
    }

    /**
     * The stored e-mail and password were refused by the server: the next resumed screen asks
     * for a new login, and a notification leads there.
     */
    public static void notifyEmailPwdNoMatch(Context context) {
        setLoginState(120);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("account",
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, LauncherActivity.class).setAction("com.pelrofen.camcard.RELOGIN");
        Notification notification = new Notification.Builder(context, "account")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.c_tianshu_error_email_pwd))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        manager.notify(R.string.app_name, notification);
    }

    public static boolean isEnabledFlag() {
        return updateEnabled;
    }

    /** The download address of the newer version found by the last update check. */
    public static String getAppKey() {
        return updateUrl;
    }

    /** No activity of the app is alive. */
    public boolean isIdle() {
        return liveActivities <= 0;
    }

    /** Releases the engine so that it is created again for the signed-in account. */
    void cleanupBcrLib() {
        BCREngine.freeInstance();
    }

    /** A signed-in account asks the sync service for the cards changed elsewhere. */
    void requestUpdate(boolean loginFlag, long userId) {
        if (loginFlag && userId > 0) {
            CamCardUtil.startAutoSync(this);
        }
    }

    public void registerImage(String path, String mime, Context context, Handler handler, int what, int arg) {
        new MediaScanClient(this, context, handler, what, arg, path, mime);
    }

    /** Called when an activity is created: counts it. */
    @Override
    public int getWidth() {
        return ++liveActivities;
    }

    /** Called when an activity is destroyed: uncounts it. */
    @Override
    public int getHeight() {
        return --liveActivities;
    }

    /** Stops the message service and lets the sync service stop after its current sync. */
    @Override
    public void onTerminate() {
        new StopServicesTask(this).run();
        super.onTerminate();
    }
}
