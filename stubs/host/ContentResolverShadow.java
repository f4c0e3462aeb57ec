package host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Android's content service where Robolectric's resolver falls short (registered in
 * robolectric.properties for the start and the tests): a change reaches the observers of the
 * changed address and of the addresses above it, as Robolectric has it, and also those of the
 * addresses below it, as on a device.
 */
@Implements(ContentResolver.class)
public class ContentResolverShadow extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        String below = uri.getPath() + "/";
        List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri registered = ReflectionHelpers.getField(entry, "uri");
            ContentObserver watcher = ReflectionHelpers.getField(entry, "observer");
            if (watcher != observer && Objects.equals(uri.getScheme(), registered.getScheme())
                    && Objects.equals(uri.getAuthority(), registered.getAuthority())
                    && registered.getPath() != null && registered.getPath().startsWith(below)) {
                watcher.dispatchChange(false, uri);
            }
        }
    }
}
