// Stand-in for the Flurry analytics SDK: writes what it is told to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "Flurry";

    /**
     * The key is ignored here; Flurry's SDK reports the session under it.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }

    public static void onPageView() {
        Log.d(TAG, "page view");
    }
}
