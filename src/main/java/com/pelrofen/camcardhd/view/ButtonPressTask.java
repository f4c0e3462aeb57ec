package com.pelrofen.camcardhd.view;

/** Tells the shutter's listener of a press change after the current event. */
class ButtonPressTask implements Runnable {
    final ShutterButton button;
    final boolean pressed;

    ButtonPressTask(ShutterButton button, boolean pressed) {
        this.button = button;
        this.pressed = pressed;
    }

    @Override
    public void run() {
        button.notifyPressChanged(pressed);
    }
}
