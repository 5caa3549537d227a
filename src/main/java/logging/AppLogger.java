/*
 * Writes messages to the Android log under one fixed tag at verbose, debug or info level through
 * static methods, and cannot be instantiated.
 */
package logging;

import android.util.Log;

/**
 * The app's log, over {@link Log}.
 */
public final class AppLogger {
    private static final String TAG = "PingTool";

    private AppLogger() {
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
