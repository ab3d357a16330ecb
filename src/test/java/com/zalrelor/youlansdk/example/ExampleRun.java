/*
 * Launches ExampleActivity under Robolectric with the test server's ad URL in its intent and waits
 * until the interstitial is ready and the video has played through. It then taps and closes the
 * interstitial and waits for nine tracking calls. Nothing is asserted: each listener's calls and
 * the tracked list are printed for reading.
 */
package com.zalrelor.youlansdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrelor.youlansdk.AdServerTestBase;
import com.zalrelor.youlansdk.views.ad.AdITST;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs ExampleActivity as its host would, against the stand-in ad server:
 * mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun extends AdServerTestBase {

    @Test
    public void run() {
        // Every media source reports a 2000 ms clip that is prepared after 10 ms, so the video
        // reaches its end quickly in emulated time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SERVER_URL, server.adUrl());
        // setup() takes the activity through create, start and resume, so onCreate reads the
        // intent and both views start.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        waitFor(() -> activity.interstitialListener.calls.contains("onAdReady")
                && activity.videoListener.calls.contains("finished"));

        AdITST interstitial = activity.findViewById(activity.getResources().getIdentifier("interstitial", "id", activity.getPackageName()));
        // The point (10, 10) lies inside the interstitial's first child, so the tap counts as a
        // click on the ad.
        tap(interstitial.getChildAt(0), 10, 10);
        interstitial.closeAd();
        // Nine is six from the video's full play, the count AdVideoTest asserts, plus three from
        // the interstitial, as AdITSTTest shows them: its show, the tap and the close.
        waitFor(() -> server.tracked.size() == 9);

        System.out.println("interstitial: " + activity.interstitialListener.calls);
        System.out.println("video: " + activity.videoListener.calls);
        System.out.println("tracking calls: " + server.tracked);
    }
}
