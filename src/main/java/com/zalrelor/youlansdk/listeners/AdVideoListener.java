/*
 * Adds the video-only events of playback starting and finishing to the common ad callbacks.
 */
package com.zalrelor.youlansdk.listeners;

/**
 * Listener of the video view AdVideo.
 */
public interface AdVideoListener extends AdListener {
    void finished();

    void onPlayStarted(int milliseconds);
}
