/*
 * Downloads a URL into a new temporary file and hands back both the file's URI and an open stream
 * on it. Each download call starts a thread that reads the whole body into memory, writes it to
 * the file and opens a FileInputStream, then posts the outcome to the main looper. The receiver
 * owns the stream in DownloadResult and closes it with close().
 */
package com.zalrelor.youlansdk.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalrelor.youlansdk.listeners.ActionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a creative into a temporary file on a background thread and calls back on the main
 * thread: action(result, 1, null) on success, action(null, 0, exception) on failure.
 */
public class Downloader {

    /**
     * Instances come only from download, so the stream is always on a file that was fully written.
     */
    public static class DownloadResult {
        private final String url;
        private final InputStream stream;

        DownloadResult(String url, InputStream stream) {
            this.url = url;
            this.stream = stream;
        }

        /**
         * The URL of the local file.
         */
        public String getUrl() {
            return url;
        }

        /**
         * An open stream on the local file.
         */
        public InputStream getStream() {
            return stream;
        }

        /**
         * An IOException on close is logged and swallowed.
         */
        public void close() {
            try {
                stream.close();
            } catch (IOException e) {
                ErrorLogger.log(Downloader.class, e);
            }
        }
    }

    public static void download(final String url, final ActionCallback<DownloadResult> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadResult result = null;
                Exception error = null;
                try {
                    // A null suffix gives the file the ".tmp" suffix, in the default temporary
                    // directory.
                    File file = File.createTempFile("ylsdk", null);
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // The whole body is held in memory before it is written, so a large
                        // creative needs that much heap.
                        out.write(Utils.convertStreamToByteArray(in));
                    } finally {
                        in.close();
                        out.close();
                    }
                    result = new DownloadResult(Uri.fromFile(file).toString(), new FileInputStream(file));
                } catch (Exception e) {
                    error = e;
                }

                final DownloadResult downloaded = result;
                final Exception failure = error;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Status follows from the result: 1 when it exists, 0 when failure is set
                        // instead.
                        callback.action(downloaded, downloaded == null ? 0 : 1, failure);
                    }
                });
            }
        }).start();
    }
}
