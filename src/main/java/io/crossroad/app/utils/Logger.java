package io.crossroad.app.utils;

import android.util.Log;

/**
 * Log output of the app, under one tag: l for the course of things, e for failures and the
 * milestones of the sync.
 */
public class Logger {

    private static final String TAG = "Crossroad";

    public static void l(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
