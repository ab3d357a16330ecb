/*
 * Hosts an interstitial and a video ad from a layout looked up by name. It points the SDK at the
 * ad server URL from the launching intent before either view starts. Each view gets its size and
 * its own LoggingListener, whose recorded calls ExampleRun reads through the package-private
 * fields.
 */
package com.zalrelor.youlansdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.views.ad.AdITST;
import com.zalrelor.youlansdk.views.ad.AdVideo;

/**
 * An app's screen with an interstitial and a video ad declared in its layout.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key for the ad request URL; ExampleRun fills it with the server's /ad address.
     */
    public static final String EXTRA_SERVER_URL = "server_url";

    final LoggingListener interstitialListener = new LoggingListener("interstitial");
    final LoggingListener videoListener = new LoggingListener("video");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before both start() calls below, so the server address is set before either view
        // starts.
        AdManager.setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));
        // getIdentifier returns 0 when the package has no layout of that name, so a missing layout
        // fails here.
        setContentView(getResources().getIdentifier("example", "layout", getPackageName()));

        AdITST interstitial = findViewById(getResources().getIdentifier("interstitial", "id", getPackageName()));
        interstitial.setSize(320, 240);
        interstitial.setListener(interstitialListener);
        interstitial.start();

        AdVideo video = findViewById(getResources().getIdentifier("video", "id", getPackageName()));
        video.setSize(320, 180);
        video.setListener(videoListener);
        video.start();
    }
}
