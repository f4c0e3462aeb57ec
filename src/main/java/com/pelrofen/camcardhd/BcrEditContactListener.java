/*
 * Dialog click handler that opens the contact editor from the capture screen. It tags the intent
 * with edit_contact_from 3 and copies every extra from the hosting activity's launch intent.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.camera.CameraHost;

class BcrEditContactListener implements DialogInterface.OnClickListener {

    final CameraHost captureHost;
    final BcrCaptureActivity activity;

    BcrEditContactListener(BcrCaptureActivity activity1, CameraHost camerahost) {
        activity = activity1;
        captureHost = camerahost;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        Intent intent = new Intent(captureHost.getContext(), EditContactActivity.class);
        intent.putExtra("edit_contact_from", 3);
        Bundle bundle = ((Activity) captureHost.getContext()).getIntent().getExtras();
        // The copied extras are added after edit_contact_from, so a launch extra with that same
        // key replaces the value 3.
        if (bundle != null) intent.putExtras(bundle);
        captureHost.startIntent(intent, true);
    }
}
