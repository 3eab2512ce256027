package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, whose server can't be had here: each line goes to the log.
 */
public class Crashlytics {

    public static void log(String message) {
        Log.d("Crashlytics", message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
