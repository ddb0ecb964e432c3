package uk.co.beldanor.lib;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.activities.RegistrationActivity;
import uk.co.beldanor.lib.activities.SplashActivity;

/**
 * The program's start (README): the launcher intent opens the splash, which hands on to the
 * screen it routes to; that screen's texts are printed.
 */
public class StartTest extends AppTest {

    @Test
    public void aFreshInstallReachesRegistration() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        SplashActivity splash = start(SplashActivity.class, launcher);
        Activity screen = next(splash, RegistrationActivity.class);
        String shown = texts(screen.getWindow().getDecorView());
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + shown);
        assertTrue(shown, shown.contains(screen.getString(R.string.lb_registration)));
    }
}
