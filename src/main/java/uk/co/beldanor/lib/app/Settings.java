/*
 * Stores the user's details and flags in a private SharedPreferences file named Personal Details,
 * and every setter writes synchronously with commit. get() creates a single instance lazily; its
 * constructor reads the GCM sender id string and opens the preferences through AmberApp, so it
 * must not run before the application's onCreate. obtainUuid derives a device id once and saves
 * it, and constructAppseeUserId joins the phone number with that id for Appsee.
 * getAverageCarWaitTimeMin returns a random 6 to 8 minute value and reuses it for at least one
 * minute before drawing a new one.
 */
package uk.co.beldanor.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsee.Appsee;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import uk.co.beldanor.lib.R;

public class Settings {

    public static final String GCM_SERVER_URL = "http://192.168.1.132:9292";
    /**
     * Inclusive bounds, in minutes, of the generated wait time.
     */
    private static final int MAX_WAIT_TIME = 8;
    private static final int MIN_WAIT_TIME = 6;
    /**
     * Minutes a generated wait time is reused before a new one is drawn.
     */
    private static final int GENERATION_PERIOD_MIN = 1;


    private static final String PREF_NAME = "Personal Details";
    private static final String TAG = "Settings";

    private static Settings sInstance;
    
    public String GCM_SENDER_ID = "";
    
    private SharedPreferences mPreferences;
    public String getGCMSender() {
    	return GCM_SENDER_ID;
    }
    public Settings(){
    	GCM_SENDER_ID = AmberApp.getInstance().getString(R.string.gcm_sender_id);
    	mPreferences = AmberApp.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	
    }
    /**
     * Synchronized so concurrent first calls create only one instance; package-private and reached
     * through AmberApp.getSettings.
     */
    static synchronized Settings get(){
    	if (sInstance == null) {
			sInstance = new Settings();
		}
    	return sInstance;
    }
    public String getAccessToken() {
        return null;
    }
    public boolean getCardFirstLaunch(){
    	return mPreferences.getBoolean("card_first_launch",true);
    }
    public boolean getCardFirstPay(){
    	return mPreferences.getBoolean("card_first_pay",true);
    }
    public String getUserName() {
        return mPreferences.getString("user_name", "");
    }

    public String getPhoneNumber() {
        return mPreferences.getString("user_phone", "");
    }

    public String getEmail() {
        return mPreferences.getString("user_email", "");
    }

    public String getTaxiCompanyId() {
        return mPreferences.getString("taxi_company_id", "");
    }

    public String getAppseeUserId() {
        return mPreferences.getString("appsee_user_id", "");
    }

    public void setUserName(String pUserName) {
        mPreferences.edit().putString("user_name", pUserName).commit();
    }
    public void setCardFirstLaunch(boolean cardFirstLaunch){
    	mPreferences.edit().putBoolean("card_first_launch",cardFirstLaunch).commit();
    }
    public void setCardFirstPay(boolean cardFirstPay){
    	mPreferences.edit().putBoolean("card_first_pay",cardFirstPay).commit();
    }
    public void setPhoneNumber(String pPhone) {
        mPreferences.edit().putString("user_phone", pPhone).commit();
    }

    public void setUserMail(String pEmail) {
        mPreferences.edit().putString("user_email", pEmail).commit();
    }

    public void setTaxiCompanyId(String pTaxiCompanyId) {
        mPreferences.edit().putString("taxi_company_id", pTaxiCompanyId).commit();
        Log.i(TAG, "setted taxi comp. ID: " + pTaxiCompanyId);
    }

    /**
     * Saves and reports the id built by constructAppseeUserId. Because that id includes the phone
     * number, calling this before a phone number is saved gives an id that starts with a slash.
     */
    public void setAppseeUserId() {
        mPreferences.edit().putString("appsee_user_id", constructAppseeUserId()).commit();
        Appsee.setUserId(constructAppseeUserId());
        Log.i(TAG, "set appsee user id: " + getAppseeUserId());
    }

    /**
     * Example: phone P and stored uuid U with resource suffix S give "P/US".
     */
    public String constructAppseeUserId() {
        return getPhoneNumber() + "/" + obtainUuid();
    }

    public boolean isWaitingForCode() {
        return mPreferences.getBoolean("is_waitingCode", false);
    }

    public void setWaitingForCode(boolean isWaitingCode) {
        mPreferences.edit().putBoolean("is_waitingCode", isWaitingCode).commit();
    }

    public boolean isSignedIn() {
        return mPreferences.getBoolean("is_signedIn", false);
    }

    public void setSignedInd(boolean isSignedIn) {
        mPreferences.edit().putBoolean("is_signedIn", isSignedIn).commit();
    }

    public String obtainUuid() {
        // Once a uuid is generated it is stored under the uuid key, so later calls return the same
        // value; the suffix is appended on each call and never stored.
        String id = mPreferences.getString("uuid", null);
        String uuidSufix = AmberApp.getInstance().getString(R.string.uuid_sufix);
        Context context = AmberApp.getInstance();
        UUID uuid;
        if (id != null) {
            uuid = UUID.fromString(id);
        } else {
            final String androidId = android.provider.Settings.Secure
                    .getString(context.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
            try {
                // Uses the telephony device id when ANDROID_ID is missing or equals the one
                // hard-coded value. nameUUIDFromBytes returns the same UUID for the same input, so
                // the result is repeatable.
                if (androidId == null || "9774d56d682e549c".equals(androidId)) {
                    final String deviceId = ((TelephonyManager)context
                            .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    if (deviceId != null) {
                        uuid = UUID.nameUUIDFromBytes(deviceId
                                .getBytes("utf8"));
                    } else {
                        // Random only when neither id source is available; it is saved below, so
                        // it stays fixed afterwards.
                        uuid = UUID.randomUUID();
                    }
                } else {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                }
            } catch (UnsupportedEncodingException e) {
                // The checked encoding exception is rethrown as an unchecked one.
                throw new RuntimeException(e);
            }

            mPreferences.edit().putString("uuid", uuid.toString()).commit();
        }
        final String result = uuid.toString() + uuidSufix;
        Log.i(TAG, "obtained UUID: " + result);
        return result;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean isAppActive() {
        return mPreferences.getBoolean("isAppActive", false);
    }

    public void setAppActive(boolean isActive) {
        mPreferences.edit().putBoolean("isAppActive", isActive).commit();
    }

    public int getAverageCarWaitTimeMin() {
        int waitTimeMin = 0;
        // Example: on the first call the stored time is 0, so the gap exceeds 60000 ms and a value
        // from 6 to 8 is drawn, saved with the current time and returned; calls within the next
        // minute return the saved value.
        if (shouldRegenerateWaitTime()) {
            // nextInt(3) gives 0 to 2, and adding 6 gives 6 to 8.
            waitTimeMin = new Random().nextInt(MAX_WAIT_TIME - MIN_WAIT_TIME + 1) + MIN_WAIT_TIME;
            setLastAverageWaitTime(waitTimeMin);
            setTimeOfAverageGeneration(System.currentTimeMillis());
        } else {
            waitTimeMin = getLastAverageWaitTime();
        }
        return waitTimeMin;
    }

    // true if been generated more than GENERATION_PERIOD_MIN minutes
    private boolean shouldRegenerateWaitTime() {
        // One minute converts to 60000 ms. If the clock is moved back the gap turns negative, and
        // the old value is kept until the gap passes one minute again.
        return (System.currentTimeMillis() - getTimeOfAverageWaitGeneration()) > TimeUnit.MILLISECONDS
                .convert(GENERATION_PERIOD_MIN, TimeUnit.MINUTES);
    }

    private int getLastAverageWaitTime() {
        return mPreferences.getInt("averageCarWaitTime", 0);
    }

    private void setLastAverageWaitTime(int timeMin) {
        mPreferences.edit().putInt("averageCarWaitTime", timeMin).commit();
    }

    private long getTimeOfAverageWaitGeneration() {
        return mPreferences.getLong("generatedAt", 0L);
    }

    private void setTimeOfAverageGeneration(long timeMiliseconds) {
        mPreferences.edit().putLong("generatedAt", timeMiliseconds).commit();
    }
}
