/*
 * Dialog button handler that opens a fixed download address with whatever app handles a VIEW
 * intent, then records action 2052.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelrofen.log.ActionLogger;
import com.pelrofen.camcardhd.model.CardUtils;

class DownloadClickListener implements DialogInterface.OnClickListener {

    final GuideWithLoginFragment fragment;

    DownloadClickListener(GuideWithLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        // Any exception, such as ActivityNotFoundException when no app can open the address, is
        // logged and swallowed so the click cannot crash the dialog.
        try {
            Intent intent = new Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("http://resource.example/software/update/upgrade.apk"));
            fragment.startActivity(intent);
            ActionLogger.logAction(2052);
        } catch (Exception e) {
            CardUtils.logException("", "", e);
        }
    }
}
