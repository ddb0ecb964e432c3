// Stand-in for the Appsee session-recording SDK: writes what it is told to the log.
package com.appsee;

import android.util.Log;
import android.view.View;

import java.util.Map;

public final class Appsee {
    private static final String TAG = "Appsee";

    public static void start(String apiKey) {
        Log.d(TAG, "start");
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }

    public static void addEvent(String name) {
        Log.d(TAG, name);
    }

    public static void addEvent(String name, Map<String, Object> properties) {
        Log.d(TAG, name + " " + properties);
    }

    public static void markViewAsSensitive(View view) {
    }
}
