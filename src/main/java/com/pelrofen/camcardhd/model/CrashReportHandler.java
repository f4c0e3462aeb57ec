/*
 * Installs as an uncaught exception handler that builds a crash report (platform level, device,
 * model, build id, app version name, stack trace), logs it, and opens an email draft to the
 * configured address. It then hands the same exception to the handler that was the default before
 * the first instance was created, so normal crash handling still runs afterwards.
 */
package com.pelrofen.camcardhd.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Static and captured only by the first constructor call, so later instances chain to the same
     * earlier handler instead of to each other.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    private String feedbackEmail;

    private String subject;

    private Context context;

    public CrashReportHandler(String feedbackEmail, String subject, Context context) {
        this.feedbackEmail = feedbackEmail;
        this.subject = subject;
        this.context = context;
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
    }

    public void uncaughtException(Thread thread, Throwable ex) {

        int version = Build.VERSION.SDK_INT;

        String versionName = null;
        // If the package lookup fails, versionName stays null and the report prints "null".
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pi.versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        StringWriter w = new StringWriter();

        PrintWriter p = new PrintWriter(w);

        StringBuilder sb = new StringBuilder();
        sb.append("Version code is ").append(version).append(".\n Device is ").
                append(Build.DEVICE).append(".\nModel is ").append(Build.MODEL).
                append(".\nBuild Id is ").append(Build.DISPLAY).append("\nversion name is ").
                append(versionName).append(".\n ");
        p.write(sb.toString());
        ex.printStackTrace(p);
        p.close();

        String body = w.toString();

        CardUtils.logError("CRASH", body);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + feedbackEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // Any failure to start the mail activity, such as no app handling mailto, is swallowed so
        // the chained handler below still runs.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }

        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
    }
}
