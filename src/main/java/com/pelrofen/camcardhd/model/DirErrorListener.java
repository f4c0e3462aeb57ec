/*
 * Handles a click on the storage-directory error dialog. When CardUtils.isStorageReady(false) is
 * true, the shared CardUtils.dirErrorDialog is dismissed; otherwise the activity finishes with
 * RESULT_FIRST_USER.
 */
package com.pelrofen.camcardhd.model;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 目录错误的监听器
 */
final class DirErrorListener implements DialogInterface.OnClickListener {

    final Activity activity;

    DirErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (CardUtils.isStorageReady(false)) {
            CardUtils.dirErrorDialog.dismiss();
        } else {
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
        }
    }
}
