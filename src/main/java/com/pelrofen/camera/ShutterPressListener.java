package com.pelrofen.camera;

/** Shutter button presses: focus while held, capture on click. */
public interface ShutterPressListener {

    void onShutterFocus(boolean pressed);

    void onShutterPressed();
}
