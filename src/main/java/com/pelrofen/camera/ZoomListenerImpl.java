/*
 * Applies each zoom index that the zoom bar reports to the activity's camera zoom.
 */
package com.pelrofen.camera;

import com.pelrofen.camera.ui.ZoomControl;

class ZoomListenerImpl implements ZoomControl.OnZoomChangeListener {
    final CaptureActivity activity;

    ZoomListenerImpl(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onZoomValueChanged(int index) {
        activity.applyZoomIndex(index);
    }
}
