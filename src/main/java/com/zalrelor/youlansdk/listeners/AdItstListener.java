package com.zalrelor.youlansdk.listeners;

/**
 * Listener of the interstitial view AdITST.
 */
public interface AdItstListener extends AdListener {
}
