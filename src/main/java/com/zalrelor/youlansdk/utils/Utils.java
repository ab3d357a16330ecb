/*
 * Stateless static helpers shared by the SDK's network, view and media code; each works only on
 * its arguments.
 */
package com.zalrelor.youlansdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Two lower-case hex digits a byte, e.g. {0x0a, 0xff} gives "0aff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff lifts a negative byte into 0..255 before formatting: -1 gives 255, written
            // "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static int dip2px(Context context, int dip) {
        // Adding 0.5 before the cast rounds to nearest: 30 dip at density 2.75 is 82.5, which
        // becomes 83.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Removes the given view from its parent when that parent is a ViewGroup; any exception is
     * swallowed.
     */
    public static void closeSelf(View view) {
        try {
            // Only a ViewGroup parent can remove a child; a view with no parent is left alone.
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }
        } catch (Exception e) {

        }
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The ad scaled to fit the view with its ratio kept and centred: left and top are the offset,
     * right and bottom the scaled width and height. Null when any size is 0.
     */
    public static Rect calcuAdViewRect(int viewWidth, int viewHeight, int adWidth, int adHeight) {
        if (viewWidth == 0 || viewHeight == 0 || adWidth == 0 || adHeight == 0) {
            return null;
        }

        // The smaller ratio keeps the whole ad inside the view: a 64x48 ad in a 320x480 view gives
        // min(5, 10) = 5, so 320x240 with left 0 and top (480 - 240) / 2 = 120.
        double scale = Math.min(viewWidth * 1.0d / adWidth, viewHeight * 1.0d / adHeight);
        int width = (int) Math.round(adWidth * scale);
        int height = (int) Math.round(adHeight * scale);
        return new Rect((viewWidth - width) / 2, (viewHeight - height) / 2, width, height);
    }

    public static byte[] convertStreamToByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until end of stream; the stream is left open for the caller to close.
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Null when the bytes are no image that the platform can decode.
     */
    public static Bitmap convertByteArrayTobitmap(byte[] bytes) {
        // bytes must not be null, since its length is read here.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * True for a GIF87a or GIF89a header.
     */
    public static boolean isGif(byte[] bytes) {
        if (bytes == null || bytes.length < 6) {
            return false;
        }
        // The first six bytes are read as ASCII for the signature check.
        String header = new String(bytes, 0, 6, java.nio.charset.StandardCharsets.US_ASCII);
        return header.equals("GIF87a") || header.equals("GIF89a");
    }
}
