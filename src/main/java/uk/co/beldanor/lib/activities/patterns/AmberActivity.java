package uk.co.beldanor.lib.activities.patterns;

import android.support.v7.app.AppCompatActivity;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.Analytics;

/**
 * Base screen: keeps an analytics session open while started and marks the app active while in
 * front.
 */
public class AmberActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onStartSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AmberApp.getSettings().setAppActive(true);
    }

    @Override
    protected void onPause() {
        AmberApp.getSettings().setAppActive(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Analytics.onEndSession(this);
        super.onStop();
    }
}
