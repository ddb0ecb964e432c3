/*
 * Exercises the first-run path against the test server: the splash screen's push registration and
 * routing, registration and the SMS code, the slide-up privacy and card-terms panels, card
 * onboarding, and the device uuid. The server-side effects of each step are read back through
 * `customer` and `smsCode`, and the local ones through Settings, the push preferences and the
 * database. Settings flags such as card-first-launch and waiting-for-code are set before `launch`
 * to choose where the splash goes.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.android.api.data.Consumer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.BuildConfig;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.payments.AddCard;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;

/** Start, register, confirm the SMS code, privacy policy and card terms, card onboarding. */
public class SignUpJobsTest extends AppTest {

    /**
     * Starts the splash with the package's launcher intent, as the home screen would.
     */
    private static SplashActivity launch() {
        return start(SplashActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID));
    }

    /**
     * Reads the server's record of a customer by telephone; a `success` of 0 means there is none.
     */
    static JSONObject customer(String telephone) throws Exception {
        return ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "customer", params("telephone", telephone));
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * The code goes one digit per field, so it must be at least four characters long. The wait
     * ends only once the register button has appeared, which happens after the four fields are
     * filled.
     */
    private static void typeCode(ConfirmationActivity screen, String code) {
        int[] fields = {R.id.etxt1, R.id.etxt2, R.id.etxt3, R.id.etxt4};
        for (int i = 0; i < 4; i++) {
            type(screen, fields[i], code.substring(i, i + 1));
        }
        waitFor(() -> screen.findViewById(R.id.btn_register).getVisibility() == View.VISIBLE);
    }

    private static View withText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // `findViewsWithText` matches text that contains `text`, ignoring case. `get(0)` throws
        // when nothing matches.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * After push registration the splash opens card onboarding, home or the code screen, depending
     * on the settings flags.
     */
    @Test
    public void theSplashRegistersForPushAndRoutesEachCustomer() throws Exception {
        signIn("07700900801");
        Settings settings = AmberApp.getSettings();
        settings.setCardFirstLaunch(true);
        SplashActivity splash = launch();
        // The splash starts nothing at once; `next` then picks up the card onboarding screen it
        // opens later.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        next(splash, CardActivity.class);
        SharedPreferences gcm = AmberGCMUtilites.getGCMPreferences(splash);
        String regId = gcm.getString("regId", "");
        // The id is kept with the app version it was made for, here 10000, and sent to the server
        // as the customer's notification id.
        assertTrue(regId, regId.startsWith("APA91"));
        assertEquals(10000, gcm.getInt("appVersion", 0));
        assertEquals(regId, customer("07700900801").getString("notificationDeviceId"));

        // Card onboarding has cleared the first-launch flag, so a second start goes home.
        next(launch(), HomeActivity.class);
        // Empties this splash's queue of started intents so nothing left over reaches later
        // checks.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // home went on to search (no saved places yet)
        }

        // an id stored by another app version is replaced; a code awaited for a new number comes first
        gcm.edit().putString("regId", "old").putInt("appVersion", 9999).commit();
        settings.setWaitingForCode(true);
        // Waiting for a code takes priority over the other routes. The stored id from version 9999
        // is replaced by the current one.
        next(launch(), ConfirmationActivity.class);
        assertEquals(regId, gcm.getString("regId", ""));
    }

    /**
     * A splash closed by Back still finishes registering for push but opens no screen. Offline,
     * registration fails and the splash still moves on.
     */
    @Test
    public void aSplashClosedByBackOpensNothingAndOfflineItStillRoutes() throws Exception {
        ActivityController<SplashActivity> closed = Robolectric.buildActivity(SplashActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)).setup();
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        SharedPreferences gcm = AmberGCMUtilites.getGCMPreferences(closed.get());
        // Registration finishes after the screen is destroyed. Two more seconds of main-looper
        // time cover any delayed start, and none must follow.
        waitFor(() -> !gcm.getString("regId", "").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(closed.get()).getNextStartedActivity());

        // Offline the push registration fails: nothing is stored, and the splash goes on to registration.
        gcm.edit().clear().commit();
        shadowOf((ConnectivityManager) closed.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network and nobody signed in, the splash still goes to registration and stores
        // no id.
        next(launch(), RegistrationActivity.class);
        assertEquals("", gcm.getString("regId", ""));
    }

    /**
     * When the server is down the id is not stored at all, so the next start registers and sends
     * it again.
     */
    @Test
    public void aPushIdTheServerDidNotGetIsSentAgainOnTheNextStart() throws Exception {
        signIn("07700900806");
        stopServer();
        try {
            next(launch(), HomeActivity.class);
            AccountJobsTest.drainStarted();
        } finally {
            // Restarted in `finally` so a failure above does not leave the server down for later
            // tests.
            startServer();
        }
        SharedPreferences gcm = AmberGCMUtilites.getGCMPreferences(RuntimeEnvironment.getApplication());
        assertEquals("", gcm.getString("regId", ""));

        signIn("07700900806");
        next(launch(), HomeActivity.class);
        // The "-" default makes the check fail if nothing was stored.
        assertEquals(gcm.getString("regId", "-"), customer("07700900806").getString("notificationDeviceId"));
    }

    @Test
    public void registeringSendsAnSmsCodeAndAsksForIt() throws Exception {
        // The company id is set first; registration is sent for this company.
        AmberApp.getSettings().setTaxiCompanyId("1");
        RegistrationActivity screen = start(RegistrationActivity.class, new Intent());
        View done = screen.findViewById(R.id.ly_done);
        // The number is typed with +44 but the server and Settings hold it as 07700900802.
        type(screen, R.id.etxt_number, "+447700900802");
        type(screen, R.id.etxt_name, "Ann Lee");
        type(screen, R.id.etxt_email, "ann@example.com");
        // Done appears only once all three fields are filled.
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        next(screen, ConfirmationActivity.class);

        JSONObject customer = customer("07700900802");
        assertEquals("Ann Lee", customer.getString("name"));
        assertEquals("ann@example.com", customer.getString("email"));
        assertEquals(4, smsCode("07700900802").length());
        assertEquals("07700900802", AmberApp.getSettings().getPhoneNumber());
        assertEquals("ann@example.com", AmberApp.getSettings().getEmail());
    }

    /**
     * Bad fields show an inline error and send nothing. Without a network a valid form shows a
     * toast and the error screen.
     */
    @Test
    public void registrationRefusesBadFieldsAndShowsTheErrorScreenWhenOffline() throws Exception {
        RegistrationActivity screen = start(RegistrationActivity.class, new Intent());
        EditText number = screen.findViewById(R.id.etxt_number);
        EditText name = screen.findViewById(R.id.etxt_name);
        EditText email = screen.findViewById(R.id.etxt_email);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // 16 digits: Done stays hidden, and Enter on the email field runs the checks that put the
        // error on the number.
        number.setText("0770090080312345");
        name.setText("Bo Reed");
        email.setText("bo@example.com");
        assertEquals(View.GONE, screen.findViewById(R.id.ly_done).getVisibility());
        email.dispatchKeyEvent(enter);
        assertEquals(screen.getString(R.string.err_wrong_mobile), number.getError().toString());
        number.setText("077009008031");
        name.setText("  ");
        // After the number is changed and the name blanked, Enter reports the empty name.
        email.dispatchKeyEvent(enter);
        assertEquals(screen.getString(R.string.msg_please_enter_value), name.getError().toString());
        waitFor(() -> true);
        assertNull(shadowOf(screen).peekNextStartedActivity());
        // No customer exists on the server under the refused number.
        assertEquals(0, customer("0770090080312345").getInt("success"));

        name.setText("Bo Reed");
        // Offline the request is not sent: a network toast shows first, then the registration
        // error screen.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.ly_done).performClick();
        assertEquals(screen.getString(R.string.msg_newtwork_unavailable), ShadowToast.getTextOfLatestToast());
        Activity error = next(screen, ErrorActivity.class);
        assertTrue(texts(error.getWindow().getDecorView()).contains(screen.getString(R.string.smth_wrong_register)));
    }

    /**
     * A wrong code keeps the screen and the signed-out state. The right code signs in, clears the
     * waiting flag and imports the server's pickup addresses.
     */
    @Test
    public void theSmsCodeSignsInAndTheServersAddressesBecomeSavedPlaces() throws Exception {
        String tel = "07700900804";
        signIn(tel);
        // A future booking on the server gives this customer one address for the sign-in to
        // import.
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/bookv1", params("telephone", tel,
                "uuid", AmberApp.getSettings().obtainUuid(), "bookTime", "2099-01-01 10:00:00",
                "pickupDescription", "1 Park Row, Leeds", "pickupLatitude", "53.797", "pickupLongitude", "-1.546"));
        // the customer registers again on this phone (a new install) and reopens the app while the code is awaited
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/register",
                params("name", "Jane Smith", "telephone", tel, "uuid", AmberApp.getSettings().obtainUuid()));
        Settings settings = AmberApp.getSettings();
        settings.setSignedInd(false);
        settings.setCardFirstLaunch(true);
        settings.setWaitingForCode(true);
        ConfirmationActivity screen = next(launch(), ConfirmationActivity.class);

        String code = smsCode(tel);
        // The wrong code is the real one plus one, wrapped to four digits, so "9999" becomes
        // "0000" and the result always differs from the real code.
        typeCode(screen, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        screen.findViewById(R.id.btn_register).performClick();
        waitFor(() -> "Wrong passcode".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertFalse(settings.isSignedIn());

        typeCode(screen, code);
        screen.findViewById(R.id.btn_register).performClick();
        next(screen, CardActivity.class);
        assertTrue(settings.isSignedIn());
        assertFalse(settings.isWaitingForCode());
        Cursor places = DataBaseHelper.getDB().query("location", null, null, null, null, null, null);
        // Exactly one saved place is created, from the booking's pickup description.
        assertEquals(1, places.getCount());
        places.moveToFirst();
        assertEquals("1 Park Row, Leeds", places.getString(places.getColumnIndex("description")));
        places.close();
    }

    /**
     * Each panel slides in over 500 ms and closes without finishing its screen: Done closes the
     * privacy policy, Back closes the card terms.
     */
    @Test
    public void thePrivacyPolicyAndTheCardTermsSlideUpAndClose() throws Exception {
        RegistrationActivity screen = start(RegistrationActivity.class, new Intent());
        TextView panel = screen.findViewById(R.id.txt_privacy);
        withText(screen, screen.getString(R.string.lb_privacy_policy)).performClick();
        assertEquals(500, panel.getAnimation().getDuration());
        // The panel counts as open once its animation has ended and been cleared.
        waitFor(() -> panel.getAnimation() == null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getText().toString().contains("privacy policy of Example Taxis Ltd. Example Taxis keeps"));
        screen.findViewById(R.id.ly_done).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(screen.isFinishing());

        // AddCard needs a Consumer extra to start.
        AddCard card = start(AddCard.class, new Intent().putExtra(AddCard.JUDO_CONSUMER, new Consumer("me")));
        TextView terms = card.findViewById(R.id.txt_privacy);
        withText(card, card.getString(R.string.card_terms_2)).performClick();
        waitFor(() -> terms.getAnimation() == null);
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertTrue(terms.getText().toString().contains("card terms of Example Taxis Ltd. Example Taxis charges"));
        card.onBackPressed();
        assertEquals(View.GONE, terms.getVisibility());
        assertFalse(card.isFinishing());
    }

    /**
     * Onboarding clears the first-launch flag as soon as it starts. "Enter card details" goes
     * through the card list to AddCard; "Skip" goes home.
     */
    @Test
    public void onboardingOpensTheAddCardScreenOrHome() throws Exception {
        signIn("07700900805");
        Settings settings = AmberApp.getSettings();
        settings.setCardFirstLaunch(true);
        CardActivity onboarding = start(CardActivity.class, new Intent());
        assertFalse(settings.getCardFirstLaunch());
        withText(onboarding, "Enter card details").performClick();
        assertTrue(onboarding.isFinishing());
        ListCardsActivity cards = next(onboarding, ListCardsActivity.class);
        next(cards, AddCard.class);

        settings.setCardFirstLaunch(true);
        onboarding = start(CardActivity.class, new Intent());
        withText(onboarding, "Skip").performClick();
        next(onboarding, HomeActivity.class);
        assertFalse(settings.getCardFirstLaunch());
    }

    /**
     * The uuid is a name-based UUID of ANDROID_ID plus "-android", kept under "uuid" in "Personal
     * Details", so a later ANDROID_ID change leaves it unchanged.
     */
    @Test
    public void theUuidComesFromTheAndroidIdOrTheDeviceIdAndIsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings settings = AmberApp.getSettings();
        SharedPreferences prefs = app.getSharedPreferences("Personal Details", 0);
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "a1b2c3");
        // `UUID.nameUUIDFromBytes` gives the same type-3 UUID for the same bytes, so the expected
        // value can be computed here.
        String uuid = UUID.nameUUIDFromBytes("a1b2c3".getBytes("utf8")) + "-android";
        assertEquals(uuid, settings.obtainUuid());
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "d4e5f6");
        assertEquals(uuid, settings.obtainUuid());

        prefs.edit().remove("uuid").commit();
        // With this ANDROID_ID and the stored uuid removed, the telephony device id is hashed
        // instead.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes("utf8")) + "-android", settings.obtainUuid());

        prefs.edit().remove("uuid").commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // With no device id the value differs from the earlier one and stays the same once stored.
        String random = settings.obtainUuid();
        assertNotEquals(uuid, random);
        assertEquals(random, settings.obtainUuid());
    }
}
