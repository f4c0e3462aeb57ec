package com.pelrofen.camcardhd.view;

/** Hears a ShutterButton being pressed, let go and clicked. */
public interface ShutterListener {
    void onShutterButtonFocus(ShutterButton button, boolean pressed);

    void onShutterButtonClick(ShutterButton button);
}
