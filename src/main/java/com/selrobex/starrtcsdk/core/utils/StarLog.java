/*
 * Wraps android.util.Log in static methods. String.valueOf turns a null tag or message into the
 * text "null" before it reaches Log.
 */
package com.selrobex.starrtcsdk.core.utils;

import android.util.Log;

/**
 * The SDK's logger: android.util.Log with null-safe tags and messages.
 */
public class StarLog {
    private static final String TAG = "StarLog";

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * Logs under the tag "StarLog" when the caller gives no tag.
     */
    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(String.valueOf(tag), String.valueOf(msg));
    }
}
