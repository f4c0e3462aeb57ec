/*
 * Subclass of MyCardHelper that only stores its owning HDMyCardActivity.
 */
package com.pelrofen.camcardhd;

class MyCardActivityHelper extends MyCardHelper {

    final HDMyCardActivity activity;

    MyCardActivityHelper(HDMyCardActivity hdmycardactivity) {
        activity = hdmycardactivity;
    }
}
