/*
 * Callbacks common to all ad views; AdClickHandler reports a missing landing page through failed.
 */
package com.zalrelor.youlansdk.listeners;

/**
 * What every ad view tells the app.
 */
public interface AdListener {
    void onClick();

    void onAdReady();

    void failed(String message);

    void closed();
}
