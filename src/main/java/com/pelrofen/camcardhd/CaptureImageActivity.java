/*
 * Camera screen that hands a taken photo back to its caller: the JPEG bytes are written to a
 * timestamped file in CardUtils.tmpDir, and the file URI is returned as the result with RESULT_OK.
 */
package com.pelrofen.camcardhd;

import android.content.Intent;
import android.net.Uri;

import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camera.CameraHost;
import com.pelrofen.camera.CaptureActivity;

import java.io.File;

public class CaptureImageActivity extends CaptureActivity {

    @Override
    public String getCurrentMode() {
        return CardUtils.tmpDir;
    }

    @Override
    public void handleMessage(String jpeg, CameraHost host) {
        
    }

    @Override
    public void handleFrame(byte[] frame, int w, int h, CameraHost host) {
    }

    @Override
    public boolean handleJpegData(byte[] jpeg, CameraHost host, boolean recognize) {
        boolean ret = false;
        if (recognize == false) {
            String file = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
            CardUtils.writeBytesToFile(jpeg, file);
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(new File(file)));
            host.finishWithResult(intent, RESULT_OK);
            
            ret = true;
        } 
        return ret;
    }
}
