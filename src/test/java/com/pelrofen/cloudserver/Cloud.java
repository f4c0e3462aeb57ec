package com.pelrofen.cloudserver;

import com.pelrofen.cloud.EurekaClient;

import org.junit.rules.ExternalResource;

import java.io.IOException;

/** The cloud stand-in on a free loopback port for each test, with the app signed out and pointed at it. */
public class Cloud extends ExternalResource {
    public CloudServer server;

    @Override
    protected void before() throws IOException {
        server = new CloudServer(0);
        server.start();
        System.setProperty("cloud.userUrl", "http://127.0.0.1:" + server.getPort() + "/user");
        EurekaClient.clearSession();
        EurekaClient.getConfig().reset();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("cloud.userUrl");
        EurekaClient.clearSession();
        EurekaClient.getConfig().reset();
    }
}
