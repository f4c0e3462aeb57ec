package com.pelrofen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.pelrofen.camcardhd.R;
import com.pelrofen.cloudserver.CloudServer;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.tsapp.BaseActivity;
import com.pelrofen.tsapp.ServerSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Locale;

/** J8-J12 against the stand-in cloud server, with the calls the app's tasks make. */
@RunWith(RobolectricTestRunner.class)
public class AccountCloudTest {

    static final String CLIENT = "Android-" + Build.MODEL;
    static final String LANG = Locale.getDefault().toString();
    static final String ANN = "ann@mail.test";


    private CloudServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        server = new CloudServer(0);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("cloud.userUrl", base + "/user");
        EurekaClient.setLogger(new ServerSelector());
        EurekaClient.clearSession();
        EurekaClient.session.reset();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cloud.userUrl");
    }

    private static int code(Runnable call) {
        try {
            call.run();
        } catch (TianshuException e) {
            return e.getCode();
        }
        return 0;
    }

    private static void login(String email, String password) {
        EurekaClient.login(email, password, CLIENT, "client-id", "client-app");
    }

    @Test
    public void accountJobs() {
        // J9: register, then "resend" while the account waits for activation
        EurekaClient.registerEmail(ANN, "secret1", "", "", LANG, "");
        EurekaClient.registerEmail(ANN, "secret1", "", "", LANG, "");

        // J8: the codes LoginTask gets, then a login that fills the session from the reply
        assertEquals(206, code(() -> login(ANN, "wrong1")));
        assertEquals(201, code(() -> login("bob@mail.test", "secret1")));
        login(ANN, "secret1");
        assertTrue(EurekaClient.getConfig().isTokenValid());
        assertNotNull(EurekaClient.getConfig().getAccountId());
        assertEquals(base + "/sync", EurekaClient.getConfig().getSyncUrl());
        // the update check (J7) now goes to the download base the reply named
        assertEquals(base + "/app", EurekaClient.getConfig().getDownloadUrl());
        assertEquals(202, code(() -> EurekaClient.registerEmail(ANN, "x12345", "", "", LANG, "")));

        // J10
        EurekaClient.resetPassword(ANN, LANG);
        assertEquals(201, code(() -> EurekaClient.resetPassword("bob@mail.test", LANG)));

        // J11 as ChangePasswordTask; a stale token is renewed by logging in again
        assertEquals(206, code(() -> EurekaClient.changePassword(ANN, "wrong1", "secret2")));
        EurekaClient.saveToken("stale", Long.MAX_VALUE);
        EurekaClient.changePassword(ANN, "secret1", "secret2");
        login(ANN, "secret2");

        // J12 as SyncSettingFragment.logout; after it the old password no longer signs in
        EurekaClient.logout();
        EurekaClient.clearSession();
        assertEquals(206, code(() -> login(ANN, "secret1")));
    }

    @Test
    public void serverDown() {
        server.stop();
        Context app = RuntimeEnvironment.getApplication();
        int code = code(() -> login(ANN, "secret1"));
        assertEquals(-101, code);
        assertEquals(app.getString(R.string.c_global_toast_network_error),
                BaseActivity.getErrorMessage(app, code));
    }
}
