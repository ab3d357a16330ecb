/*
 * Plays AdVideo under Robolectric's emulated MediaPlayer against the test ad server. It checks the
 * callback and tracking sequence, pause and resume, click and close, and failures. setUpActivity
 * makes every player report the shared clip and records the latest MediaPlayer created, which the
 * pause test reads for its position. start() builds a fresh view and listener with a 5 to 30
 * duration range and waits for the first callback.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.zalrelor.youlansdk.AdServerTestBase;
import com.zalrelor.youlansdk.example.LoggingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdVideoTest extends AdServerTestBase {
    private Activity activity;
    private LoggingListener listener;
    private MediaPlayer player;
    /**
     * Shared by every player through the provider, so a change to it, such as the error scheduled
     * in failuresReachListener, applies to players created afterwards; 2000 ms long, prepared
     * after 10 ms.
     */
    private ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(2000, 10);

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> clip);
        // Keeps only the most recent player, so the pause test reads the one this view created.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /** Starts the ad space's video with a new listener and waits for the listener's first call. */
    private AdVideo start(String adSpaceId) {
        AdVideo ad = new AdVideo(activity);
        activity.setContentView(ad);
        listener = new LoggingListener("video");
        // These bounds reach the ad request as min_duration 5 and max_duration 30, which
        // playReportsStartQuartilesAndEnd checks.
        ad.setMnd(5);
        ad.setMxd(30);
        ad.start(adSpaceId, listener);
        waitFor(() -> !listener.calls.isEmpty());
        return ad;
    }

    @Test
    public void playReportsStartQuartilesAndEnd() {
        start("video-space");
        waitFor(() -> listener.calls.contains("finished"));

        // onPlayStarted reports the clip's 2000 ms duration.
        assertEquals(Arrays.asList("onAdReady", "onPlayStarted 2000", "finished"), listener.calls);
        waitFor(() -> server.tracked.size() == 6);
        // The six tracking calls must arrive in exactly this order.
        assertEquals(Arrays.asList("video-space 2", "video-space 22", "video-space 29", "video-space 30",
                "video-space 31", "video-space 23"), server.tracked);
        String body = server.requests.get(0);
        assertTrue(body, body.contains("\"min_duration\":5") && body.contains("\"max_duration\":30"));
    }

    @Test
    public void pauseKeepsPositionAndResumeGoesOn() {
        AdVideo ad = start("video-space");
        // Waits until half a second has played, so the pause has a position to keep.
        waitFor(() -> player != null && player.getCurrentPosition() >= 500);

        ad.onPause();
        int position = player.getCurrentPosition();
        // Three emulated seconds exceed the 2000 ms clip, so without the pause the video would
        // have finished; instead the position and the two calls, onAdReady and onPlayStarted, stay
        // as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(position, player.getCurrentPosition());
        assertEquals(2, listener.calls.size());

        ad.onResume();
        waitFor(() -> listener.calls.contains("finished"));
    }

    @Test
    public void clickOpensLandingPageAndCloseReportsOnce() {
        AdVideo ad = start("video-space");

        // Child 0 takes the click that opens the landing page.
        ad.getChildAt(0).performClick();
        assertTrue(listener.calls.contains("onClick"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/landing?space=video-space", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ad.closeAd();
        assertNull(ad.getParent());
        // Three seconds would end the 2000 ms clip, so the absence of finished after closeAd shows
        // that closing stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(listener.calls.contains("finished"));
        assertEquals(1, listener.calls.stream().filter("closed"::equals).count());
        waitFor(() -> server.tracked.contains("video-space 11") && server.tracked.contains("video-space 20"));
    }

    @Test
    public void failuresReachListener() {
        start("nowhere");
        assertEquals("failed unknown ad space nowhere", listener.calls.get(0));

        AdVideo ad = new AdVideo(activity);
        // This view is never attached and reuses the listener that already holds the nowhere
        // failure, so the download failure lands at index 1.
        ad.setListener(listener);
        ad.onSuccess(response("video", "/creatives/missing.mp4"));
        waitFor(() -> listener.calls.size() == 2);
        assertEquals("failed failed to download creative", listener.calls.get(1));

        // The clip now errors 500 ms into playback with what = MEDIA_ERROR_UNKNOWN, which is 1,
        // and extra 7, giving the message below.
        clip.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 7);
        start("video-space");
        // The fresh listener from start() logs onAdReady and onPlayStarted before the error, so
        // the failure is its third call.
        waitFor(() -> listener.calls.size() == 3);
        assertEquals("failed media player error 1 (7)", listener.calls.get(2));
    }
}
