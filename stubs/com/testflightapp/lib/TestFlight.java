// Stand-in for the TestFlight SDK's remote log: writes to the log.
package com.testflightapp.lib;

import android.util.Log;

public final class TestFlight {
    public static void log(String message) {
        Log.d("TestFlight", message);
    }
}
