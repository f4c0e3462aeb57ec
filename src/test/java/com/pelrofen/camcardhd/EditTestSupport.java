package com.pelrofen.camcardhd;

import static org.robolectric.Shadows.shadowOf;

import android.content.SyncAdapterType;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.bcr.NativeLibDir;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host the editor and import tests share. */
final class EditTestSupport {

    private EditTestSupport() {
    }

    /**
     * A fresh card database (the sandbox is shared), tasks run when settle() says, a phone with no
     * contacts sync accounts, and the contacts provider stand-in.
     */
    static void setUp(PausedExecutorService background) throws Exception {
        java.lang.reflect.Field helper = com.pelrofen.camcard.provider.CardDatabaseHelper.class
                .getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        NativeLibDir.use();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Runs background tasks and main-thread messages until both are idle. */
    static void settle(PausedExecutorService background) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
