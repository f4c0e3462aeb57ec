/*
 * Runs two activities in a row: a capture started through CaptureLauncher, then DealImage on the
 * returned URI with get_image set. DealImage's result is passed back as this activity's own, and a
 * cancel at either step finishes with RESULT_CANCELED.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelrofen.camcardhd.model.CaptureLauncher;

public class CaptureBackSideImage extends Activity {

    final int pickRequestCode = 100;
    final int cropRequestCode = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts a capture, so recreating the activity does not launch a
        // second one.
        if (savedInstanceState == null) {
            CaptureLauncher.startCaptureForResult(this, pickRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            setResult(resultCode);
            finish();
        } else {
            switch (requestCode) {
            case pickRequestCode:
                // A pick result without data finishes without setting any result.
                if (data == null) {
                    finish();
                } else {
                    Uri uri = data.getData();
                    startDealImage(uri);
                }
                break;
            case cropRequestCode:
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
            }
        } 
        
    }
    void startDealImage(Uri uri) {
        Intent intent = new Intent(this, DealImage.class);
        intent.setData(uri);
        intent.putExtra("get_image", true);
        startActivityForResult(intent, cropRequestCode);
    }
}
