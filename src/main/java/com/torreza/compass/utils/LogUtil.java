/*
 * Writes error-level log lines under a default tag or one the caller gives.
 */
package com.torreza.compass.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "compass";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so null input is still logged.
        Log.e(tag, String.valueOf(msg));
    }
}
