/*
 * An Application subclass that stores itself in a static field in onCreate, so getInstance returns
 * null before then, and runs the database clean-up at start. It also exposes the shared Settings
 * and checkAppseeUserId, which rewrites the stored Appsee user id when it is empty or no longer
 * equals the phone number joined with the device id.
 */
package uk.co.beldanor.lib.app;

import android.app.Application;

import uk.co.beldanor.lib.db.AmberDataHelper;

public class AmberApp extends Application {
    public static final boolean DEBUG = false;

    private static String TEST_FLIGHT_APP_TOKEN = "YOUR_TESTFLIGHT_APP_TOKEN";
    private static AmberApp sInstance;

    public static AmberApp getInstance() {
        return sInstance;
    }
    
    public static Settings getSettings() {
    	return Settings.get();
    }

    public static void checkAppseeUserId() {
        if (getSettings().getAppseeUserId().isEmpty()) {
            getSettings().setAppseeUserId();
        } else if (!getSettings().getAppseeUserId().equals(getSettings().constructAppseeUserId())) {
            getSettings().setAppseeUserId();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AmberDataHelper.tryCleanDB();
    }

}
