/*
 * Dialog handler that opens url with a VIEW intent and routes Google Play links to the Play Store
 * app. If starting that activity throws, it opens fallbackUrl instead, when one is set. A null url
 * does nothing.
 */
package com.pelrofen.camcardhd;

import android.content.DialogInterface;
import android.content.Intent;

class OpenUrlDialogListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final String fallbackUrl;
    final String url;

    OpenUrlDialogListener(MainActivity activity1, String url, String fallbackUrl) {
        activity = activity1;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        try {
            if (url != null) {
                Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url));
                // Pinning the package makes startActivity throw ActivityNotFoundException when the
                // Play Store app is absent, which sends control to the fallback.
                if (url.startsWith("https://play.google.com"))
                    intent.setPackage("com.android.vending");
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fallbackUrl != null) {
                Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(fallbackUrl));
                activity.startActivity(intent);
            }
        }
    }
}
