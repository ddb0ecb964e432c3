// Stand-in for gcm.jar's GCMRegistrar: the registration state, kept in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /**
     * Unlike gcm.jar, the id survives app updates rather than being cleared on a version change.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    public static void onDestroy(Context context) {
    }

    // Returns the previous id.
    static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString("regId", regId).commit();
        return old;
    }
}
