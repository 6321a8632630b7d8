package com.voipswitch.util;

import android.util.Log;

/**
 * Stand-in for the maker's logging helper (which can't be had here): hands on to android.util.Log.
 */
public final class Logger {

    private static final String TAG = "SIP";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
