package com.zalrelor.youlansdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrelor.youlansdk.stubs.AdServer;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in ad server on a free local port and points AdManager at it.
 */
public abstract class AdServerTestBase {
    protected AdServer server;

    @Before
    public void startServer() throws IOException {
        server = new AdServer(0);
        AdManager.setServerUrl(server.adUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock 20 ms a step, until the condition holds; fails after 500
     * steps.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
