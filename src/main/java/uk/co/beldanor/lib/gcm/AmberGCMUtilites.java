package uk.co.beldanor.lib.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;

/**
 * Push registration helpers. register and unregister talk to the server, so they must run off the
 * main thread.
 */
public class AmberGCMUtilites {

    private static final String TAG = "AmberGCMUtilites";
    private static final String PREFS_NAME = "gcm";

    public static final String ACTION_REGISTRATION_COMPLETE = "uk.co.beldanor.lib.gcm.registration_complete";
    public static final String ACTION_NEW_NOTIFICATION_RECEIVED = "uk.co.beldanor.lib.gcm.new_notification_received";

    /**
     * Holds "regId" (String) and "appVersion" (int).
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sends the id to the server and, once it accepts it, marks the device registered there.
     */
    public static void register(Context context, String registrationId) {
        if (APIURL.isResponseSuccessful(sendRegistrationId(context, registrationId))) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
    }

    /**
     * Clears the id on the server and marks the device not registered there.
     */
    public static void unregister(Context context, String registrationId) {
        sendRegistrationId(context, "");
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    public static void notifyGCMRegistrationComplete(Context context) {
        context.sendBroadcast(new Intent(ACTION_REGISTRATION_COMPLETE));
    }

    /**
     * Global broadcast, received by screens that registered for it with registerReceiver.
     */
    public static void notifyNotificationReceived(Context context) {
        context.sendBroadcast(new Intent(ACTION_NEW_NOTIFICATION_RECEIVED));
    }

    /**
     * Same request as SplashActivity.sendRegistrationIdToBackend; null on any failure.
     */
    private static JSONObject sendRegistrationId(Context context, String registrationId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("notificationDeviceId", registrationId);
        params.put("os", "0");
        params.put("osVersion", AmberApp.getSettings().getOsVersion());
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("appVersion", String.valueOf(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            return ServerFacade.requestJson(ServerFacade.StoreMethod.POST, APIURL.UPDATE_NOTIFICATION_ID, params);
        } catch (Exception e) {
            AmberLog.e(TAG, "Sending the registration id failed: " + e.getMessage());
        }
        return null;
    }
}
