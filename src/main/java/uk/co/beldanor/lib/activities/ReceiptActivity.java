/*
 * Shows one stored push message as a receipt, with the amount and the card it was debited from.
 * The message id travels in the intent and is handed in a Bundle to a loader in onCreate, or in
 * onNewIntent when a new message arrives. The loader queries the matching message_history row off
 * the main thread. onLoadFinished fills the two text views and marks the message as read on a
 * separate thread. Up, Done and Back all close the screen with the same slide-out animation.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

public class ReceiptActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    public final static int REQUEST_CODE = 822;
    private static final String LOG_TAG = ReceiptActivity.class.getSimpleName();
    public static final int MESSAGE_LOADER = 159;
    public static final String MESSAGE_ID = "message_id";
    private ActionBar mActionBar;
    private FrameLayout mRootView;

    /**
     * Builds the launch intent from the application instance, so callers need no activity context;
     * onCreate reads the id back under MESSAGE_ID, with -1 as the default.
     */
    public static Intent getIntent(final long pushMessageId) {
        final Intent intent = new Intent(AmberApp.getInstance(), ReceiptActivity.class);
        intent.putExtra(MESSAGE_ID, pushMessageId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //show splash screen if activity launched from history
        if (UiUtils.isIntentFromHistory(getIntent())) {
            // A relaunch from the recent-apps history goes through the splash screen instead, and
            // returns before any layout or loader is set up.
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_receipt);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_receipt);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // The content frame is the root that UiUtils.setText searches in onLoadFinished.
        mRootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);

        Bundle data = new Bundle();
        // A missing extra becomes -1, which onCreateLoader turns into a logged error and a null
        // loader.
        data.putLong(MESSAGE_ID, getIntent().getLongExtra(MESSAGE_ID, -1));
        getSupportLoaderManager().initLoader(MESSAGE_LOADER, data, this);

        // Only the "fromNotification" extra triggers the push-opened analytics event, which
        // records whether the app was already active.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                resultHandled = true;
                break;
            default:
                resultHandled = super.onOptionsItemSelected(item);
                break;
        }
        return resultHandled;
    }

    /**
     * Closes the receipt with the same slide transition used for Up and Back.
     */
    public void onDone(View button) {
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
        Bundle data = new Bundle();
        data.putLong(MESSAGE_ID, intent.getLongExtra(MESSAGE_ID, -1));
        // restartLoader rather than initLoader, because initLoader would keep the existing loader
        // and its old arguments, and the new message would never be shown.
        getSupportLoaderManager().restartLoader(MESSAGE_LOADER, data, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only MESSAGE_LOADER is served; any other id gets no loader.
        if (id != MESSAGE_LOADER) {
            return null;
        }
        Loader<Cursor> loader = null;
        final long messageId = args.getLong(MESSAGE_ID, -1);
        // Negative ids, including the -1 default, return a null loader.
        if (messageId >= 0) {
            loader = new SimpleCursorLoader(this) {
                @Override
                public Cursor loadInBackground() {
                    // Selects at most the row whose _id matches, binding the id as a string
                    // argument; id 42 becomes selectionArgs {"42"}.
                    return DataBaseHelper.getDB().query("message_history",
                            new String[]{"_id", "message", "car", "number_plate_label", "amount", "cardId",},
                            "_id = ?", new String[]{messageId + ""}, null, null, null);
                }
            };
        } else {
            AmberLog.e(LOG_TAG, "MessageId in onCreateLoader == " + messageId);
        }
        return loader;

    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor without exactly one row (the message was deleted) is logged and shows nothing.
        if (data.getCount() != 1 || !data.moveToFirst()) {
            AmberLog.e(LOG_TAG, "Cursor should contain only one row, " + data.getCount()
                    + " found instead or can't move to the first item.");
            return;
        }
        // The card id is upper-cased and framed by the debited label; a stored "visa" shows as the
        // amount_debited text followed by " VISA CARD".
        final String amount = DbUtils.getString(data, "amount");
        final String cardId = DbUtils.getString(data, "cardId");
        UiUtils.setText(mRootView, R.id.amount, amount);
        UiUtils.setText(mRootView, R.id.textBusinessCard, getString(R.string.amount_debited)
                + " " + cardId.toUpperCase() + " CARD");
        final long messageId = DbUtils.getLong(data, "_id");
        // The read flag is written on a new thread so the database update stays off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AmberDataHelper.updateMessageAsRead(messageId);
            }
        }).start();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
