/*
 * This is the shared base for Robolectric screen tests. It starts one TaxiServer on port 9292 for
 * the whole test run and clears the app's singletons before each test. Its helpers drive screens:
 * waitFor pumps the main looper until a condition holds, next follows one activity launch, and
 * texts dumps the visible text of a view tree. signIn registers a customer on the server, confirms
 * them with the SMS code the server issued, and then fills Settings as if the phone were signed
 * in. Tests typically call signIn first and then start screens.
 */
package uk.co.beldanor.lib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.networking.ServerFacade;

/**
 * Base of the screen tests: the server stand-in runs on the port that live_server_host_name names,
 * and the app's singletons start afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final int PORT = 9292;
    /**
     * This field is static and startServer checks it for null, so the server keeps running across
     * test classes instead of binding the port again.
     */
    private static TaxiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        if (sServer == null) {
            sServer = TaxiServer.start(PORT);
        }
    }

    /** Stops the server stand-in; startServer then starts a fresh one, its state anew. */
    public static void stopServer() {
        // Must be called only while a server is running, since sServer is dereferenced directly.
        sServer.stop();
        sServer = null;
    }

    @Before
    public void resetApp() throws Exception {
        // Runs before each test, so no Settings or DataBaseHelper instance is left over from an
        // earlier test.
        Reset.singletons();
    }

    /** Runs the main looper, with its clock, until the condition holds; AsyncTasks run meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        // There is a 20-second wall-clock limit. Each pass advances the looper's clock by 100 ms
        // and then sleeps 10 ms of real time, so server and network threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever was posted alongside the change that satisfied the condition.
        // waitFor(() -> true) therefore just idles the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start another, and starts that one as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // peek leaves the intent queued, so the next line can take it off the queue.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started class name is the failure message, so a wrong screen is reported by name.
        assertTrue(intent.getComponent().getClassName(),
                intent.getComponent().getClassName().equals(expected.getName()));
        // setup drives the new activity through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Every text the view shows, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE contributes nothing, and neither do its children, because the
        // method returns before recursing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons are TextViews, so their labels appear too. An empty field shows its hint in
            // brackets, for example "[CV2]".
            if (text.getText().length() > 0) {
                sb.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                sb.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public static String smsCode(String telephone) throws Exception {
        JSONObject sms = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "sms",
                params("telephone", telephone));
        // The first run of four digits in the SMS message is taken as the code. On failure, the
        // whole reply is printed.
        Matcher code = Pattern.compile("\\d{4}").matcher(sms.getString("message"));
        assertTrue(sms.toString(), code.find());
        return code.group();
    }

    /** A customer registered and confirmed on the server and signed in on the phone. */
    public static void signIn(String telephone) throws Exception {
        Settings settings = AmberApp.getSettings();
        settings.setTaxiCompanyId("1");
        // The registration and then the code confirmation happen on the server before any local
        // setting is written, so the phone and the server agree.
        HashMap<String, String> params = params("name", "Jane Smith", "telephone", telephone,
                "email", "jane@example.com", "taxiCompanyId", "1", "uuid", settings.obtainUuid());
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params);
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1",
                params("telephone", telephone, "registrationCode", smsCode(telephone),
                        "uuid", settings.obtainUuid(), "taxiCompanyId", "1"));
        settings.setPhoneNumber(telephone);
        settings.setUserName("Jane Smith");
        settings.setUserMail("jane@example.com");
        settings.setSignedInd(true);
        settings.setCardFirstLaunch(false);
    }

    public static HashMap<String, String> params(String... pairs) {
        HashMap<String, String> params = new HashMap<>();
        // Arguments are read as key, value pairs. For example, params("a", "1", "b", "2") gives
        // {a=1, b=2}. A repeated key keeps its last value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }
}
