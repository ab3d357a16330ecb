/*
 * Looks drawables up by name at run time, so the app must ship drawables such as
 * "ylsdk_close_button" under those names.
 */
package com.zalrelor.youlansdk.utils;

import android.content.Context;

public class ResourceUtils {

    /**
     * The id of the drawable of that name in the app's package, 0 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
