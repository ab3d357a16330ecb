/*
 * AdManager calls exactly one of these per request: onSuccess for status "1", onFailed otherwise.
 */
package com.zalrelor.youlansdk.listeners;

import com.zalrelor.youlansdk.entity.AdResponse;

/**
 * Called on the main thread with the answer to an ad request.
 */
public interface AdRequestCallback {
    void onSuccess(AdResponse response);

    void onFailed(String message);
}
