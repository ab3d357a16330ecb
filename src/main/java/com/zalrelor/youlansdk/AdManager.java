/*
 * Builds a JSON ad request from the ad space, the size, an optional duration range and every
 * public field of DeviceInfo, POSTs it to the address given to setServerUrl, binds the reply into
 * an AdResponse with JsonParser and reports back on the main thread. Both requestAd forms end in
 * send, and the short form passes null durations. Each call gets its own worker thread and
 * Handler, and the calls share only serverUrl.
 */
package com.zalrelor.youlansdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.DeviceInfo;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.JsonParser;
import com.zalrelor.youlansdk.utils.Utils;

import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the ad server for an ad. The request is built on the calling thread (the UI thread, as
 * DeviceInfo makes a WebView), sent on a background thread, and answered on the main thread.
 */
public class AdManager {

    /**
     * Shared by every request and volatile, so a value set on one thread is seen by a request
     * started on another.
     */
    private static volatile String serverUrl;

    /**
     * The ad server's address; no address is built in.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void requestAd(Context context, String adSpaceId, int width, int height, AdRequestCallback callback) {
        send(context, adSpaceId, width, height, null, null, callback);
    }

    public static void requestAd(Context context, String adSpaceId, int width, int height, int minDuration, int maxDuration, AdRequestCallback callback) {
        send(context, adSpaceId, width, height, minDuration, maxDuration, callback);
    }

    private static void send(Context context, String adSpaceId, int width, int height, Integer minDuration, Integer maxDuration, final AdRequestCallback callback) {
        // Bound to the main looper, so the result posted from the worker thread runs on the main
        // thread whatever thread called send.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Read once, so a setServerUrl made while this request runs does not change where it goes.
        final String url = serverUrl;
        final String body;
        try {
            JSONObject request = new JSONObject();
            request.put("adspace_id", adSpaceId);
            request.put("width", width);
            request.put("height", height);
            // a null duration leaves its key out
            request.put("min_duration", minDuration);
            request.put("max_duration", maxDuration);

            DeviceInfo deviceInfo = DeviceInfo.collect(context);
            JSONObject device = new JSONObject();
            // getFields lists public fields only, and each field's Java name becomes its key, as
            // in "macAddress"; renaming or adding a public field of DeviceInfo changes what the
            // server receives.
            for (Field field : DeviceInfo.class.getFields()) {
                device.put(field.getName(), field.get(deviceInfo));
            }
            request.put("device", device);
            body = request.toString();
        } catch (Exception e) {
            ErrorLogger.log(AdManager.class, e);
            callback.onFailed(e.getMessage());
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                AdResponse response = null;
                String error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    // getInputStream throws for an HTTP error status, so such a reply ends in the
                    // catch below with the exception's message.
                    String reply = new String(Utils.convertStreamToByteArray(connection.getInputStream()), "UTF-8");
                    connection.disconnect();
                    response = JsonParser.parse(reply, AdResponse.class);
                    // The server's error code is kept whatever the status, but it is only passed
                    // on when the status isn't "1".
                    error = response.errorCode;
                } catch (Exception e) {
                    ErrorLogger.log(AdManager.class, e);
                    error = e.getMessage();
                }

                final AdResponse answer = response;
                final String message = error;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Success needs both a parsed reply and status "1"; any other status, a
                        // missing one included, goes to onFailed with the server's error code, as
                        // in "unknown ad space nowhere".
                        if (answer != null && "1".equals(answer.status)) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onFailed(message);
                        }
                    }
                });
            }
        }).start();
    }
}
