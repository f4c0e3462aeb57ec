package com.pelrofen.camcardhd.view;

/** Hears a Switcher's change and may refuse it by returning false. */
public interface SwitcherListener {
    boolean onSwitchChanged(Switcher source, boolean on);
}
