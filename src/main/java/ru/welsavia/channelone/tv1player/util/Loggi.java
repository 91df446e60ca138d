package ru.welsavia.channelone.tv1player.util;

import android.util.Log;

/**
 * The SDK's logger: every message goes to logcat under the given tag, or under "Loggi".
 */
public class Loggi {

    private static final String TAG = "Loggi";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
