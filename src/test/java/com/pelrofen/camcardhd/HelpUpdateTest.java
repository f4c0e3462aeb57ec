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
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** J7: the help pages and the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class HelpUpdateTest {

    @Test
    public void helpShowsItsPagesWithItsClient() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof HelpWebViewClient);
    }

    private static UpdateAppActivity check() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, update.findViewById(R.id.update_progress).getVisibility());
        return update;
    }

    @Test
    public void updateCheckOffersTheNewVersion() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/query_updates2", ex -> {
            ex.getResponseHeaders().set("X-IS-Update-URL", "http://download.test/camcardhd-2.0.apk");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        EurekaClient.getConfig().addDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        try {
            UpdateAppActivity update = check();
            assertEquals(View.VISIBLE, update.findViewById(R.id.update_ok).getVisibility());
            update.findViewById(R.id.update_ok).performClick();
            Intent download = shadowOf(update).getNextStartedActivity();
            assertEquals("http://download.test/camcardhd-2.0.apk", download.getDataString());
        } finally {
            server.stop(0);
        }
        // the server is gone: the check ends with the no-update message
        UpdateAppActivity update = check();
        assertEquals(update.getString(R.string.no_update),
                ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.update_ok).getVisibility());
    }
}
