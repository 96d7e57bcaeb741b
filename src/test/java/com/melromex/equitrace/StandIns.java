package com.melromex.equitrace;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.server.StubServer;

/**
 * Starts the stand-in server of stubs/ once per test JVM, on the port that pom.xml points the app at.
 */
public final class StandIns {

    private StandIns() {
    }

    public static synchronized void start() {
        if (System.getProperty("stubs.started") != null) {
            return;
        }
        try {
            StubServer.start(Integer.getInteger("stubs.port", 18089));
            System.setProperty("stubs.started", "true");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
