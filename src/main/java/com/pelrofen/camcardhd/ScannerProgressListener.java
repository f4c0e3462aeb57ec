/*
 * Turns scanner engine progress callbacks into Handler messages; for status 3 it first draws the
 * dewarp progress into the rectified bitmap and sends that bitmap along.
 */
package com.pelrofen.camcardhd;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.pelrofen.scanner.ScannerEngine;

class ScannerProgressListener implements ScannerEngine.ScannerProcessListener {
    Handler handler;

    public ScannerProgressListener(Handler handler) {
        this.handler = handler;
    }

    // input
    private Bitmap srcBitmap;

    // input
    private int[] points;

    private Bitmap dstBitmap;

    /**
     * Supplies the source bitmap, rectified bitmap and points that status 3 callbacks draw with.
     */
    public void setBitmaps(Bitmap image, Bitmap rectified, int[] points) {
        srcBitmap = image;
        this.points = points;
        dstBitmap = rectified;
    }

    @Override
    public boolean onProcess(int status, int progress) {
        // Status 4, 3 and 2 map to messages 103, 105 and 104 with progress in arg1; status 3 draws
        // progress out of 100 first; other statuses send nothing.
        if (status == 4) {
            handler.sendMessage(Message.obtain(handler,
                    103, progress, 0));
        }
        if (status == 3) {
            ScannerEngine.drawDewarpProgressImage(srcBitmap, points, dstBitmap,
                    progress, 100);
            handler.sendMessage(handler.obtainMessage(
                    105, progress, 0,
                    dstBitmap));
        }
        if (status == 2) {
            handler.sendMessage(Message.obtain(handler,
                    104, progress, 0));
        }

        // Fake return value.
        return true;
    }
}
