/*
 * Touch handler for an on-screen tip: a finger-up hides the tip named by tipKey through
 * CardUtils.hideTip. For the main-screen tip, setting_tips_main, it also shows a dialog naming
 * CamCardHDApplication.recognizeLanguages and where in settings to change them. The preference
 * setting_set_recognize_language, true by default, is cleared after the dialog is shown, so the
 * dialog appears only once.
 */
package com.pelrofen.camcardhd.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.R;

final class TipTouchListener implements View.OnTouchListener {
    final Activity activity;
    final String tipKey;

    TipTouchListener(Activity activity, String tipKey) {
        this.activity = activity;
        this.tipKey = tipKey;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (MotionEvent.ACTION_UP == event.getAction()) {
            CardUtils.hideTip(activity, tipKey);
        }
        // 主界面的提示，在手点击后，弹出语言选择提示窗口
        if ("setting_tips_main".equals(tipKey)) {
            // This check runs for every touch action, not only ACTION_UP. As a result, the dialog
            // appears on the first touch-down, while the tip is hidden only on the later
            // finger-up.
            SharedPreferences preference = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            boolean needShowDialog = preference.getBoolean(
                    "setting_set_recognize_language", true);
            if (needShowDialog) {
                AlertDialog.Builder builder = CardUtils
                        .newAlertDialogBuilder(activity);
                builder.setTitle(R.string.dlg_title);
                // The message joins resource strings around the recognition languages and the
                // settings menu title, with each of those two wrapped in double quotes.
                String text = activity
                        .getString(R.string.dlg_set_content)
                        + " \""
                        + CamCardHDApplication.recognizeLanguages
                        + "\""
                        + activity.getString(R.string.dlg_set_content_behind)
                        + " "
                        + activity.getString(R.string.dlg_change_content)
                        + " \""
                        + activity.getString(R.string.menu_setting)
                        + "\""
                        + activity.getString(R.string.dlg_change_content_behind)
                        + activity.getString(R.string.dlg_change_content_end);
                builder.setMessage(text);
                builder.setPositiveButton(android.R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();

                CardUtils.logInfo("Util",
                        "hide tips,show language set dialog:" + needShowDialog);
                // Clearing the flag with commit() keeps later touches, and later launches, from
                // showing the dialog again.
                preference.edit()
                        .putBoolean("setting_set_recognize_language",
                                false).commit();
            }
        }
        // Returning true consumes every event, so v's own touch and click handling never runs.
        return true;
    }
}
