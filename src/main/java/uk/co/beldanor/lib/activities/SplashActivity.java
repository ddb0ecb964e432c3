/*
 * Shows the splash screen and decides which screen opens next once two things have happened: a
 * one-second timeout and the end of push registration. onCreate posts the delayed timeout message
 * and then starts registration. Registration either reuses an id cached for the current app
 * version or registers on a background task. Either way it sets isRegistered and posts a second
 * message to the same handler. handleMessage runs on each message, routes only when both
 * conditions hold, then finishes the activity. Without Play services nothing is scheduled and only
 * a toast is shown.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.DevUtils;

@SuppressWarnings("deprecation")
public class SplashActivity extends AmberActivity implements Handler.Callback {

    /**
     * The two message codes share one handler, and only MSG_TIMEOUT sets a flag in handleMessage;
     * the registration message relies on isRegistered being set before it is sent.
     */
    private static final int MSG_REGISTER_PUSH_NOTIFICATION = 1;
    private static final int MSG_TIMEOUT = 0;
    /**
     * Delay in milliseconds before the timeout message arrives, so routing never happens sooner
     * than this even if registration ends first.
     */
    private static final int TIMEOUT = 1000;
    GoogleCloudMessaging gcm;
    String regid;
    Context context;
    /**
     * Recreated in each onCreate with the new activity as its callback, and cleared of pending
     * messages in onDestroy.
     */
    private static Handler mHandler;
    /**
     * Set only on the main thread, by the timeout message.
     */
    private boolean isTimeGone = false;
    /**
     * Volatile because storeRegistrationId sets it on the background task's thread while
     * handleMessage reads it on the main thread.
     */
    private volatile boolean isRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(this);
        context = getApplicationContext();

        // When this returns false, no layout is set and neither the timeout nor registration
        // starts, so this activity never routes anywhere.
        if (DevUtils.checkPlayServices(context, this)) {
            setContentView(R.layout.actv_splash);

            // The flag is a string resource, and Boolean.valueOf yields true only for "true" in
            // any letter case, so every other value leaves Appsee off.
            if (Boolean.valueOf(getString(R.string.appsee_active))) {
                Appsee.start(context.getString(R.string.appsee_api_key));
            }

            ((ImageView) findViewById(R.id.splash)).setBackgroundResource(R.drawable.splash);
            // The timeout is posted before registration starts, so a cached id, whose message is
            // posted at once, still waits for the full delay.
            mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
            registerForPushNotification();

        } else {
            Toast.makeText(this, R.string.msg_no_play, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // The registration message changes no state here; it only gives the check below another
        // chance to run.
        if (msg.what == MSG_TIMEOUT) {
            isTimeGone = true;
        }
        // Both messages call this; whichever arrives second does the routing, and the first only
        // records its state. A splash already finishing (routed, or closed by Back) routes no more.
        if (isTimeGone && isRegistered && !isFinishing()) {

            // A signed-in user still waiting for a code goes to confirmation. Other signed-in
            // users go to card onboarding when payments are on and the card screen is still marked
            // as first launch, otherwise home. Users not signed in go to registration.
            if (AmberApp.getSettings().isSignedIn() && AmberApp.getSettings().isWaitingForCode()) {
                Intent intent = new Intent(this, ConfirmationActivity.class);
                startActivity(intent);
            } else if (AmberApp.getSettings().isSignedIn()) {
                AmberApp.checkAppseeUserId();
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active))
                        && AmberApp.getSettings().getCardFirstLaunch()) {
                    startOnBoarding();
                } else {
                    startHomeActivity();
                }
            } else {
                startRegistration();
            }

            // Finishing makes isFinishing() true, so a message arriving later cannot route a
            // second time.
            finish();
        }
        // False lets the Handler go on to its own handleMessage, which does nothing for a plain
        // Handler built with a callback.
        return false;
    }

    private void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }

    private void startOnBoarding() {
        Intent intent = new Intent(this, CardActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }

    private void startRegistration() {
        // Registration is the default target, switched to confirmation when a code is still
        // awaited; handleMessage calls this only for users not signed in.
        Class target = RegistrationActivity.class;
        //getting default company id
        String[] companyIds = getResources().getStringArray(R.array.taxi_company_id);
        // The first entry of the company id array is stored as the current company before either
        // screen opens; an empty array would throw here.
        AmberApp.getSettings().setTaxiCompanyId(companyIds[0]);
        if (AmberApp.getSettings().isWaitingForCode()) {
            target = ConfirmationActivity.class;
        }
        Intent intent = new Intent(this, target);
        this.startActivity(intent);
    }

    private void registerForPushNotification() {
        gcm = GoogleCloudMessaging.getInstance(this);
        regid = getRegistrationId(context);
        AmberLog.d("AMBER GCM", "Registration code is " + regid);

        // An empty id means none is cached or it was cached for another app version, so a fresh
        // registration runs. Being offline only adds a toast and does not stop the attempt.
        if (regid.isEmpty()) {
            if (!ServerFacade.isOnline(this)) {
                Toast.makeText(this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            }
            registerInBackground();
        } else {
            // A cached id counts as registered at once, so routing then waits only on the timeout.
            isRegistered = true;
            mHandler.sendEmptyMessage(MSG_REGISTER_PUSH_NOTIFICATION);
        }
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
        // Read from the keys "regId" and "appVersion" that storeRegistrationId writes.
        String registrationId = prefs.getString("regId", "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // a stored id is only valid for the app version that registered it
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }

        return registrationId;
    }


    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is what getRegistrationId compares and storeRegistrationId saves.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Registers off the main thread. On IOException, or when a signed-in user's backend did not
     * get the id, nothing is stored, so the next start registers again; routing goes on either way.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String msg = "";

                try {
                    // gcm is set by registerForPushNotification before this task starts; the
                    // application context is used if it is still null.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Any earlier registration is dropped before a new id is requested. An
                    // IOException from either call skips storing the id.
                    gcm.unregister();
                    // The sender id comes from settings, and the returned id also overwrites the
                    // activity's regid field.
                    regid = gcm.register(AmberApp.getSettings().getGCMSender());

                    Log.d("AMBER", "SENDER " + AmberApp.getSettings().getGCMSender());
                    Log.d("AMBER", "REG ID " + regid);
                    msg = "Device registered, registration ID=" + regid;
                    // The id is sent to the backend only for a signed-in user, and is stored
                    // locally once the backend has it.
                    if(!AmberApp.getSettings().isSignedIn() || sendRegistrationIdToBackend(regid) != null)
                        storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // The attempt is over, with an id or without one, so routing may go on.
                isRegistered = true;
                // onPostExecute runs on the main thread, so isRegistered is already set when
                // handleMessage sees this message.
                mHandler.sendEmptyMessage(MSG_REGISTER_PUSH_NOTIFICATION);
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the device and app details to the backend and returns the parsed reply, or null when
     * any caught network, HTTP or JSON exception occurs; the background task treats null as not
     * delivered.
     */
    public JSONObject sendRegistrationIdToBackend(String regid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("notificationDeviceId", regid);
        params.put("os", "0");
        params.put("osVersion", AmberApp.getSettings().getOsVersion());

        final PackageManager pm = getPackageManager();
        PackageInfo pi;
        // If the package lookup fails, appVersion is left out of the request and the call still
        // goes ahead.
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            params.put("appVersion", String.valueOf(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Each of the three caught exceptions falls through to the final return null.
            return ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/updatenotificationdeviceid", params);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called from doInBackground, so commit's synchronous write stays off the main thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        // The static handler drops the pending timeout, so a closed splash opens no screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, but the result is ignored, so a later pass never starts
        // the timeout or registration that onCreate skipped.
        DevUtils.checkPlayServices(context, this);
    }
}
