package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.SyncAdapterType;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.pelrofen.tsapp.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for what a device does and Robolectric doesn't, set up by the start (AppStart) and by
 * each test: the old platform's "Crypto" security provider, mounted storage with room, one back
 * camera, the binding of the app's bound service (the sync service), the phone's contacts
 * provider with no other sync adapters, and the media provider. {@link ContentResolverShadow}
 * passes content changes on as a device does.
 */
public final class Device {

    /** The running sync service that binding hands out. */
    public static SyncService syncService;
    /** The phone's contacts. */
    public static ContactsProvider contacts;

    private Device() {
    }

    public static void install() {
        CryptoProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Application app = RuntimeEnvironment.getApplication();
        syncService = Robolectric.setupService(SyncService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncService.class), syncService.onBind(null));
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }
}
