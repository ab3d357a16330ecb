/*
 * Turns an ad click into a view of the landing page by firing an ACTION_VIEW intent for the
 * response's material URL.
 */
package com.zalrelor.youlansdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.listeners.AdListener;

public class AdClickHandler {

    /**
     * Opens the response's landing page for the click event; with no landing page the listener
     * is told through failed(...).
     */
    public static void handle(Context context, AdResponse response, int event, AdListener listener) {
        // A null response counts as having no landing page, so it too goes to failed.
        String url = response == null ? null : response.getMaterialUrl();
        if (Utils.isNullOrEmpty(url)) {
            if (listener != null) {
                listener.failed("no landing page for event " + event);
            }
            return;
        }

        // Uri.parse does not check the text; a URL that no installed app handles makes
        // startActivity throw.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // the context may be no Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
