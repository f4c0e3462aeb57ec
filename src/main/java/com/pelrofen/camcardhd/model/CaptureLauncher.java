/*
 * Starts the camera capture screen with intent extras that show the flash mode indicator and hide
 * zoom and second-level controls. startCaptureForResult targets CaptureImageActivity by class.
 * startCaptureWithPreview sends an action limited to this app's package and copies the caller's
 * extras in last.
 */
package com.pelrofen.camcardhd.model;

import android.app.Activity;
import android.content.Intent;

import com.pelrofen.camcardhd.CaptureImageActivity;

public class CaptureLauncher {
    public static void startCaptureForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CaptureImageActivity.class);
        intent.putExtra("EXTRA_FIRST_INDICATORS", new String[] { "pref_camera_flashmode_key" });
        intent.setAction("com.pelrofen.camera.IMAGE_CAPTURE");
        intent.putExtra("EXTRA_SHOW_ZOOM", false);
        intent.putExtra("EXTRA_SHOW_ATTACH", false);
        intent.putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL", false);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCapture(Activity activity, Intent datas) {
        // Passes request code -1; Activity.startActivityForResult returns no result for a negative
        // code.
        startCaptureWithPreview(activity, -1, datas);
    }
    /**
     * Use preview callBack to get byteData
     */
    public static void startCaptureWithPreview(Activity activity, int requestCode,
            Intent datas) {
        Intent intent = new Intent("com.pelrofen.camera.CAPTURE_WITH_PREVIEWCALLBACK");
        intent.setPackage(activity.getPackageName());
        final String[] FIRST_INDICATORS = new String[] { "pref_camera_flashmode_key"};
        final String[] SECOND_LEVELCONTROLS = new String[] {
            "pref_camera_focusmode_key", "pref_camera_whitebalance_key", "pref_camera_exposure_key",
            "pref_camera_scenemode_key"
        };
        intent.putExtra("EXTRA_FIRST_INDICATORS", FIRST_INDICATORS);
        intent.putExtra("EXTRA_SHOW_ZOOM", false);
        boolean hideSwitcher = false;
        boolean autoSale = true;
        if (datas != null) {
            hideSwitcher = datas.getBooleanExtra("add_my_card", false);
            autoSale = datas.getBooleanExtra("capture_batch", true);
        }
        // The switcher shows only when add_my_card is not set, capture_batch is on (default true)
        // and CardUtils reports enough storage. With no datas, only the storage check decides.
        intent.putExtra("EXTRA_SHOW_SWITCHER", !hideSwitcher && autoSale && CardUtils.hasEnoughStorage());
        //不显示二级菜单
        intent.putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL",  false);
        //next time capture when not sdcard
        intent.putExtra("EXTRA_ALLOW_NO_SDCARD",  true);
        // Added after the defaults, so any key in datas overrides the value set above.
        if (datas != null) {
            intent.putExtras(datas);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
