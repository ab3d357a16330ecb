/*
 * Implements both ad listener interfaces, so one instance can serve either view. Every callback
 * becomes a string that is appended to calls and logged under the shared tag with the view's name.
 * Tests compare calls by exact text, so the formats built here are what their assertions spell
 * out.
 */
package com.zalrelor.youlansdk.example;

import android.util.Log;

import com.zalrelor.youlansdk.listeners.AdItstListener;
import com.zalrelor.youlansdk.listeners.AdVideoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs every callback of an ad view under its name and keeps them in calls.
 */
public class LoggingListener implements AdItstListener, AdVideoListener {
    public static final String TAG = "ExampleActivity";

    /**
     * Holds callbacks in arrival order; tests read indexes and counts from it.
     */
    public final List<String> calls = new ArrayList<>();
    private final String name;

    public LoggingListener(String name) {
        this.name = name;
    }

    private void log(String call) {
        calls.add(call);
        Log.i(TAG, name + " " + call);
    }

    @Override
    public void onClick() {
        log("onClick");
    }

    @Override
    public void onAdReady() {
        log("onAdReady");
    }

    @Override
    public void failed(String message) {
        // Gives strings such as "failed unknown ad space nowhere", the server's error text after
        // the prefix.
        log("failed " + message);
    }

    @Override
    public void closed() {
        log("closed");
    }

    @Override
    public void finished() {
        log("finished");
    }

    @Override
    public void onPlayStarted(int milliseconds) {
        // A 2000 ms clip gives "onPlayStarted 2000".
        log("onPlayStarted " + milliseconds);
    }
}
