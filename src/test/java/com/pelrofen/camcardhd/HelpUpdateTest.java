/*
 * Checks two screens in an extra-large landscape configuration. The help screen must load its
 * bundled page in a WebView that uses HelpWebViewClient. The update screen asks a local server
 * from the Cloud rule for the latest version, and EurekaClient's config points downloads at that
 * server's /app address. The check runs three times: with a newer version, with the app's own
 * version, and with the server stopped.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloudserver.Cloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The help pages and the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class HelpUpdateTest {

    /**
     * The rule gives each test a running local server; setLatest and stop change what the next
     * check sees.
     */
    @Rule
    public Cloud cloud = new Cloud();

    @Test
    public void helpShowsItsPagesWithItsClient() {
        // The WebView is the first child of the content frame.
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof HelpWebViewClient);
    }

    private static UpdateAppActivity check() {
        // Runs AsyncTasks inline, so the check completes during setup(); the idle then delivers
        // posted results, and the progress bar must already be hidden.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, update.findViewById(R.id.update_progress).getVisibility());
        return update;
    }

    @Test
    public void updateCheckOffersTheNewVersion() {
        cloud.server.setLatest("CamCardHDLite", "2.0");
        String app = "http://127.0.0.1:" + cloud.server.getPort() + "/app";
        // The download address is this base plus /CamCardHDLite-2.0.apk, as the assertion below
        // shows.
        EurekaClient.getConfig().addDownloadUrl(app);
        UpdateAppActivity update = check();
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_ok).getVisibility());
        update.findViewById(R.id.update_ok).performClick();
        Intent download = shadowOf(update).getNextStartedActivity();
        assertEquals(app + "/CamCardHDLite-2.0.apk", download.getDataString());
        // the app's own version is the latest
        cloud.server.setLatest("CamCardHDLite", update.getString(R.string.app_version));
        assertLatest(check());
        // the server is gone: the check ends with the same message
        cloud.server.stop();
        assertLatest(check());
    }

    /**
     * A current version and an unreachable server both end with the no_update message and a hidden
     * update button.
     */
    private static void assertLatest(UpdateAppActivity update) {
        assertEquals(update.getString(R.string.no_update),
                ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.update_ok).getVisibility());
    }
}
