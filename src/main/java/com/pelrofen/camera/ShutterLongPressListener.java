/*
 * A callback for a long press on the shutter button.
 */
package com.pelrofen.camera;

public interface ShutterLongPressListener {

    void onShutterLongPressed();
}
