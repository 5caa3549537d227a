/*
 * Logs each tracked event at info level and never uses the context argument.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics service, which is not part of this project: it records each
 * event in the log (tag "AnalyticsTracker") and sends nothing.
 */
public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void track(Context context, String event) {
        Log.i("AnalyticsTracker", "event " + event);
    }
}
