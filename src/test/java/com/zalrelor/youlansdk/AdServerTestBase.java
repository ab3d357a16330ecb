/*
 * Gives each test a fresh local ad server, started before and stopped after it, plus helpers for
 * waiting on the main looper, building one-creative responses and tapping a view.
 */
package com.zalrelor.youlansdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;

import com.zalrelor.youlansdk.stubs.AdServer;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in ad server on a free local port and points AdManager at it.
 */
public abstract class AdServerTestBase {
    protected AdServer server;

    @Before
    public void startServer() throws IOException {
        server = new AdServer(0);
        // Each test points AdManager at its own server, whose port differs from run to run.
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
        // Up to 500 steps of 20 ms, so 10 s of looper time; the real 10 ms sleep gives background
        // threads such as AdManager's time to finish and post back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so a condition met on the last step still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A response with one creative of that type at that path on the server, with no landing page. */
    protected AdResponse response(String type, String path) {
        AdResponse response = new AdResponse();
        Creative creative = new Creative();
        creative.type = type;
        creative.url = server.baseUrl() + path;
        // Other fields keep their defaults, so width and height are 0 and there are no items or
        // materials.
        response.creatives = Collections.singletonList(creative);
        return response;
    }

    /** A finger put down and lifted at (x, y) of the view. */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point and time, which a view treats as a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
