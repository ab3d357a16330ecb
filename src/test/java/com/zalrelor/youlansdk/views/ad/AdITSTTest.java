/*
 * Drives AdITST under Robolectric against the test ad server. It checks how each creative type is
 * shown, how taps, closing and failures reach the listener, and which tracking calls the server
 * records. Every test goes through show(), which puts a fresh view sized 320x400 into a plain
 * Activity and waits for the first callback. The view's children are read by index: the image at
 * 0, the web view at 1 and the close button at 2.
 */
package com.zalrelor.youlansdk.views.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrelor.youlansdk.AdServerTestBase;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.example.LoggingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdITSTTest extends AdServerTestBase {
    private Activity activity;
    /**
     * Replaced by each show(), so after several show() calls in one test, index 0 always holds the
     * newest view's first callback.
     */
    private LoggingListener listener;

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows the ad space's ad, or the given response, in a 320x400 view with a new listener and
     * waits for the listener's first call.
     */
    private AdITST show(String adSpaceId, AdResponse response) {
        AdITST ad = new AdITST(activity);
        activity.setContentView(ad, new FrameLayout.LayoutParams(320, 400));
        listener = new LoggingListener("interstitial");
        ad.setListener(listener);
        // Without a response the view requests the ad space from the server; with one, it goes
        // straight to onSuccess, so a test can hand in a response the server would not give for
        // any space.
        if (response == null) {
            ad.start(adSpaceId);
        } else {
            ad.onSuccess(response);
        }
        // The first callback is onAdReady or a failure, so callers can assert on calls.get(0)
        // right after.
        waitFor(() -> !listener.calls.isEmpty());
        return ad;
    }

    private static ImageView imageView(AdITST ad) {
        return (ImageView) ad.getChildAt(0);
    }

    private static WebView webView(AdITST ad) {
        return (WebView) ad.getChildAt(1);
    }

    private void waitForTracked(String call) {
        waitFor(() -> server.tracked.contains(call));
    }

    @Test
    public void imageAdIsShownFittedAndCentredAndCountsImpression() {
        AdITST ad = show("img-space", null);

        assertEquals(Collections.singletonList("onAdReady"), listener.calls);
        BitmapDrawable drawable = (BitmapDrawable) imageView(ad).getDrawable();
        // The bitmap keeps the creative's 64 px width; the fit to 320x400 comes from the view's
        // layout, checked below.
        assertEquals(64, drawable.getBitmap().getWidth());
        assertEquals(View.VISIBLE, imageView(ad).getVisibility());
        assertEquals(View.INVISIBLE, webView(ad).getVisibility());
        waitForTracked("img-space 2");

        // 64x48 scaled to fit 320x400 is 320x240, centred 80 px down
        waitFor(() -> imageView(ad).getHeight() == 240);
        assertEquals(80, imageView(ad).getTop());
        assertEquals(320, imageView(ad).getWidth());
    }

    @Test
    public void gifAdIsShownThroughWebView() {
        AdITST ad = show("gif-space", null);

        assertEquals(Collections.singletonList("onAdReady"), listener.calls);
        String page = shadowOf(webView(ad)).getLastLoadDataWithBaseURL().data;
        // The GIF is embedded in HTML loaded with a base URL, pointing at a downloaded local file
        // and sized 40x30, the dimensions the server read from the image.
        assertTrue(page, page.contains("width='40' height='30' src=\"file:"));
        assertEquals(View.VISIBLE, webView(ad).getVisibility());
        assertEquals(View.INVISIBLE, imageView(ad).getVisibility());
        waitForTracked("gif-space 2");
    }

    @Test
    public void html5AdLoadsCreativeUrl() {
        AdITST ad = show("html-space", null);

        assertEquals(Collections.singletonList("onAdReady"), listener.calls);
        // HTML5 creatives are loaded by their URL rather than built into a page.
        assertEquals(server.baseUrl() + "/creatives/html-space.html", shadowOf(webView(ad)).getLastLoadedUrl());
        waitForTracked("html-space 2");
    }

    @Test
    public void tapInsideOpensLandingPageAndTapOutsideDoesNothing() {
        AdITST ad = show("img-space", null);
        waitFor(() -> imageView(ad).getHeight() > 0);

        // x = -5 lies left of the image, so no click is logged and calls still holds only
        // onAdReady.
        tap(imageView(ad), -5, 10);
        assertEquals(1, listener.calls.size());

        tap(imageView(ad), 10, 10);
        assertEquals("onClick", listener.calls.get(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + "/landing?space=img-space", intent.getDataString());
        // The landing page opens in a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitForTracked("img-space 11");
    }

    @Test
    public void tapWithoutLandingPageReportsFailure() {
        AdITST ad = show(null, response("html5", "/creatives/html-space.html"));
        // Waits for layout so that the tap at (10, 10) falls inside the image view, which is laid
        // out even though this HTML5 creative shows in the web view.
        waitFor(() -> imageView(ad).getWidth() > 0);

        tap(imageView(ad), 10, 10);
        // Index 0 is onAdReady and the tap logs one call before the failure, so the missing
        // landing page is reported third and no activity is started.
        assertEquals("failed no landing page for event 11", listener.calls.get(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeButtonReportsOnceAndRemovesView() {
        AdITST ad = show("img-space", null);
        ViewGroup parent = (ViewGroup) ad.getParent();

        // Closes twice, through the button and then closeAd(), to check that the second is
        // ignored: one closed callback and one event 20.
        ad.getChildAt(2).performClick();
        ad.closeAd();

        assertNull(ad.getParent());
        assertEquals(0, parent.getChildCount());
        assertEquals(1, listener.calls.stream().filter("closed"::equals).count());
        waitForTracked("img-space 20");
        // Starting again after the close must not send a second event 20, which the count below
        // checks.
        ad.start();
        waitForTracked("img-space 2");
        assertEquals(1, server.tracked.stream().filter("img-space 20"::equals).count());
    }

    @Test
    public void failuresReachListener() {
        show("nowhere", null);
        assertEquals("failed unknown ad space nowhere", listener.calls.get(0));
        // The server answers video-space with type video, which the interstitial rejects.
        show("video-space", null);
        assertEquals("failed unknown creative type", listener.calls.get(0));
        // The server answers a missing creative with 404.
        show(null, response("img", "/creatives/missing.png"));
        assertEquals("failed failed to download creative", listener.calls.get(0));
        // With invalid data disallowed, Robolectric's BitmapFactory gives null for bytes that are
        // not an image, so the HTML file served as an img creative fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        show(null, response("img", "/creatives/html-space.html"));
        assertEquals("failed failed to decode image creative", listener.calls.get(0));
    }
}
