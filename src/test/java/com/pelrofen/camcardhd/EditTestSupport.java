package com.pelrofen.camcardhd;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.SyncAdapterType;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.bcr.NativeLibDir;
import com.pelrofen.tsapp.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        freshDatabase();
        ShadowPausedAsyncTask.overrideExecutor(background);
        NativeLibDir.use();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** The card database starts empty again: its helper is a singleton and the sandbox is shared. */
    static void freshDatabase() throws Exception {
        java.lang.reflect.Field helper = com.pelrofen.camcard.provider.CardDatabaseHelper.class
                .getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** The sync service that the screens bind to, as on the device. */
    static void bindSyncService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncService.class),
                Robolectric.setupService(SyncService.class).onBind(null));
    }

    /** Runs background tasks and main-thread messages until both are idle. */
    static void settle(PausedExecutorService background) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
