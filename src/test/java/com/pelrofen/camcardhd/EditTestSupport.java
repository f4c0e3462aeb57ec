package com.pelrofen.camcardhd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host the editor and import tests share. */
final class EditTestSupport {

    private EditTestSupport() {
    }

    /** A fresh card database (the sandbox is shared), tasks run when settle() says, the device. */
    static void setUp(PausedExecutorService background) throws Exception {
        freshDatabase();
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.Device.install();
    }

    /** The card database starts empty again: its helper is a singleton and the sandbox is shared. */
    static void freshDatabase() throws Exception {
        java.lang.reflect.Field helper = com.pelrofen.camcard.provider.CardDatabaseHelper.class
                .getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Runs background tasks and main-thread messages until both are idle. */
    static void settle(PausedExecutorService background) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
