package com.pelrofen.camera;

import android.hardware.Camera;
import android.location.Location;

import com.pelrofen.camcardhd.model.CardUtils;

import java.io.File;

/**
 * The picture: takePicture's last callback, made for each shot with the location it was taken at
 * (the capture screen records none). The subclass handles the JPEG first (handleJpegData, with the
 * switcher state). When it does not, the JPEG is saved in the subclass's folder, handed over as a
 * file URI (handleMessage), and the preview starts again for the next picture.
 */
@SuppressWarnings("deprecation")
class PostviewCallback implements Camera.PictureCallback {
    final CaptureActivity activity;
    final Location location;

    PostviewCallback(CaptureActivity activity, Location location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (activity.paused) {
            return;
        }
        activity.snapshotTime = System.currentTimeMillis();
        activity.jpegData = data;
        CameraHost host = activity.getSelf();
        if (activity.handleJpegData(data, host, activity.switcherChecked)) {
            return;
        }
        String dir = activity.getCurrentMode();
        if (dir != null) {
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            if (CardUtils.writeBytesToFile(data, file.getPath())) {
                activity.handleMessage("file://" + file.getAbsolutePath(), host);
            }
        }
        activity.onResumeCamera();
    }
}
