/*
 * Sends tracking pings: track picks the response's creative items whose event code matches and
 * queues one GET per item on a shared single-thread executor, so the pings go out one after
 * another in the order they were queued.
 */
package com.zalrelor.youlansdk.utils;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.CreativeItem;

import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the tracking addresses of an ad's events on one background thread, in the order the
 * events happen.
 */
public class AdTracker {

    /**
     * One instance for the process, so every caller shares the same queue.
     */
    private static final AdTracker instance = new AdTracker();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static AdTracker getInstance() {
        return instance;
    }

    /**
     * Calls the url of each item of the first creative whose event matches; a failed call is
     * logged, never thrown.
     */
    public void track(AdResponse response, int event) {
        if (response == null) {
            return;
        }

        List<CreativeItem> items = response.getCreativeItems();
        if (items == null) {
            return;
        }

        // Every matching item is queued, not just the first: two items with event 2 give two
        // calls.
        for (final CreativeItem item : items) {
            if (item.event != event) {
                continue;
            }

            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Opening the stream sends the request and the reply body is not read; a
                        // malformed or null url throws here and is only logged.
                        new URL(item.url).openStream().close();
                    } catch (Exception e) {
                        ErrorLogger.log(AdTracker.class, e);
                    }
                }
            });
        }
    }
}
