/*
 * Shows one stored push message, chosen by the row id passed in the intent. The static getIntent
 * builds that intent. onCreate, or onNewIntent when an existing instance is reused, copies the id
 * into a bundle and starts or restarts a cursor loader that reads that row from message_history in
 * the background. onLoadFinished then picks either a plain-message block or a car-details block,
 * fills its text views under the window content frame, and marks the message read on a separate
 * thread. Up, back and the done button all play the same slide-left/slide-right transition.
 */
package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

public class MessageActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String LOG_TAG = MessageActivity.class.getSimpleName();

    /**
     * The list screen passes this to startActivityForResult and reloads its rows when this screen
     * returns.
     */
    public final static int REQUEST_CODE = 821;
    /**
     * onCreateLoader only builds a loader for this id.
     */
    public final static int MESSAGE_LOADER = 158;

    private FrameLayout mRootView;
    private ActionBar mActionBar;

    public final static String MESSAGE_ID = "message_id";

    /**
     * This overloads rather than replaces Activity.getIntent(), and builds the intent from the
     * application context. The id put here is read back in onCreate; if it is missing, it reads as
     * -1 and no loader is created.
     */
    public static Intent getIntent(long pushMessageId) {
        Intent intent = new Intent(AmberApp.getInstance(), MessageActivity.class);
        intent.putExtra(MESSAGE_ID, pushMessageId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is relaunched from recents, it goes to the splash screen instead.
        if (UiUtils.isIntentFromHistory(getIntent())) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        // The layout is inflated only after the redirect check, so a redirected instance never
        // builds its views.
        setContentView(R.layout.activity_message);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        mActionBar = getSupportActionBar();

        // With only DISPLAY_SHOW_CUSTOM set, the normal title is hidden, so the title comes from
        // the custom view's ab_title. Home-as-up is switched on again afterwards.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);

        TextView tvTitle = (TextView) findViewById(R.id.ab_title);
        tvTitle.setText(R.string.lb_notification);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // UiUtils.setText in onLoadFinished looks up the message, model and registration views
        // under this frame.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        Bundle bundle = new Bundle();
        // A missing extra becomes -1, which onCreateLoader logs and answers with a null loader.
        bundle.putLong(MESSAGE_ID, getIntent().getLongExtra(MESSAGE_ID, -1));
        getSupportLoaderManager().initLoader(MESSAGE_LOADER, bundle, this);

        // The extra is used only to log the open together with whether the app was active at the
        // time.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                NavUtils.navigateUpFromSameTask(this);
                // This is called right after navigating up, so the slide replaces the default
                // transition.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }


        return result;

    }

    /**
     * Click handler that opens the car-tracking screen from this activity.
     */
    public void onTrackClicked(View v) {
        TrackMyCarActivity.show(this);
    }

    public void onDone(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // restartLoader drops any query for the previous id, so the newly delivered message is
        // loaded in its place.
        Bundle bundle = new Bundle();
        bundle.putLong(MESSAGE_ID, intent.getLongExtra(MESSAGE_ID, -1));
        getSupportLoaderManager().restartLoader(MESSAGE_LOADER, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // For any other loader id, or for a negative message id, the method returns null. Negative
        // ids are also logged.
        if (id == MESSAGE_LOADER) {
            final long messageId = args.getLong(MESSAGE_ID, -1);
            if (messageId >= 0) {
                return new SimpleCursorLoader(this) {
                    @Override
                    public Cursor loadInBackground() {
                        // Selects at most the one row whose _id matches, with the id bound as text
                        // (for example 42 becomes "42"). onLoadFinished rejects any count other
                        // than one.
                        return DataBaseHelper.getDB().query("message_history",
                                new String[]{
                                        "_id",
                                        "message",
                                        "car",
                                        "number_plate_label"
                                }, "_id = ?",
                                new String[]{messageId + ""}, null, null, null
                        );
                    }
                };
            } else {
                AmberLog.e(LOG_TAG, "MessageId in onCreateLoader == " + messageId);
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // A cursor without exactly one row (the message was deleted) is logged and shows nothing.
        if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
            AmberLog.e(LOG_TAG, "Cursor should contain only one row, " +
                    cursor.getCount() + " found instead or can't move to the first item.");
            return;
        }

        String message = DbUtils.getString(cursor, "message");
        String car = DbUtils.getString(cursor, "car");
        String numberPlate = DbUtils.getString(cursor, "number_plate_label");

        TextView tvHeader = (TextView) findViewById(R.id.header);
        View viewCar = findViewById(R.id.car_info_block);
        View viewSimple = findViewById(R.id.simple_message_block);

        // The car block is shown when either field has text. For example, car "Ford" with an empty
        // plate gives the "on our way" header with only the model filled in. The message text is
        // written only in the plain branch.
        if (TextUtils.isEmpty(car) && TextUtils.isEmpty(numberPlate)) {
            tvHeader.setText(R.string.lb_new_message);
            viewCar.setVisibility(View.GONE);
            viewSimple.setVisibility(View.VISIBLE);
            UiUtils.setText(mRootView, R.id.message, message);
        } else {
            tvHeader.setText(R.string.lb_on_our_way);
            viewSimple.setVisibility(View.GONE);
            viewCar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(car)) {
                UiUtils.setText(mRootView, R.id.txt_model, car);
            }

            if (!TextUtils.isEmpty(numberPlate)) {
                UiUtils.setText(mRootView, R.id.txt_reg, numberPlate);
            }
        }


        // Only the id is captured by the thread, so the background update never touches the
        // loader-owned cursor.
        final long messageId = DbUtils.getLong(cursor, "_id");
        // The read flag is updated off the UI thread, and nothing is reported back here. The list
        // screen picks up the change by reloading when this screen returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AmberDataHelper.updateMessageAsRead(messageId);
            }
        }).start();
    }

    /**
     * No cursor is kept by this activity, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
