/*
 * Writes caught exceptions to Logcat at error level, with their stack trace.
 */
package com.zalrelor.youlansdk.utils;

import android.util.Log;

public class ErrorLogger {

    /**
     * Logs the exception as an error under the simple name of the given class.
     */
    public static void log(Class<?> tag, Exception e) {
        // String.valueOf turns a null message into "null".
        Log.e(tag.getSimpleName(), String.valueOf(e.getMessage()), e);
    }
}
