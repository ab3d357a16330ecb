/*
 * Generic result callback; Downloader calls it on the main thread with a DownloadResult.
 */
package com.zalrelor.youlansdk.listeners;

/**
 * Result of an asynchronous action: status 1 with a result on success, 0 with the exception on
 * failure.
 */
public interface ActionCallback<T> {
    void action(T result, int status, Exception e);
}
