/*
 * Sends the app's diagnostic text and stack traces to the Android system log as warnings, all
 * under one tag, through a lazily created shared instance.
 */
package com.drarevio.liveweather;

import android.util.Log;

/**
 * Writes the app's diagnostics to the system log under one tag.
 */
public final class Logger {
    private static final String TAG = "LiveWeather";
    private static Logger instance = null;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * Writes one line per frame, each indented with "at", as a single log entry; an empty array
     * logs an empty string.
     */
    public void logStack(StackTraceElement[] stack) {
        final StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stack) {
            sb.append("    at ").append(element).append('\n');
        }
        Log.w(TAG, sb.toString());
    }

    public void appendLog(String text) {
        Log.w(TAG, text);
    }
}
