/*
 * Lists all stored push messages, newest first, and lets the user open them or delete several at
 * once. A cursor loader queries message_history; each result is swapped into the adapter, the
 * previous cursor is closed, and all notifications are cancelled. A new-notification broadcast, or
 * a return from the message screen, forces the loader to run again. Long-clicks toggle row ids in
 * a set shared with the adapter and drive a contextual action mode whose Delete action removes
 * those rows. Tapping a row opens either the receipt screen or the message screen for a result.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.adapters.MessageCursorAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MessageHistoryListActivity extends AmberListActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,  AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private NotificationManager mNotificationManager;
    private static final int MESSAGE_LIST_LOADER_ID = 1235;
    private MessageCursorAdapter mAdapter;
    /**
     * The cursor currently bound to the adapter. It is closed when a new one arrives or the loader
     * resets.
     */
    private Cursor mDbCursor;
    private ListView mListView;
    /**
     * Ids of long-clicked rows. The same set instance is handed to the adapter, and it is emptied
     * whenever the action mode ends.
     */
    private Set<Long> mSelected = new HashSet<Long>();

    /**
     * Non-null only while the contextual action mode is showing; onDestroyActionMode sets it back
     * to null.
     */
    ActionMode mMode;

    public static void start(Activity previousActivity) {
        Intent intent = new Intent(previousActivity, MessageHistoryListActivity.class);
        previousActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actv_message_history);
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        DrawerHelper helper = new DrawerHelper(this, getSupportActionBar(), actionBar);
        helper.setTitle(R.string.message_history_lowercase);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        initListView();

        // Registered here and unregistered in onDestroy, so reloads on new notifications also
        // happen while the screen is stopped.
        registerReceiver(mNewPushNotificationReceiver, new IntentFilter("uk.co.beldanor.lib.gcm.new_notification_received"));
        logEventes();
    }

    /**
     * Toggles the row id and sets the row background directly. An empty set ends the mode, an open
     * mode is refreshed so its count updates, and otherwise a new mode starts. For example,
     * long-clicking row 5 with nothing selected gives {5} and starts the mode; long-clicking it
     * again empties the set and finishes the mode.
     */
    public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
        if(mSelected.contains(id)) {
            view.setBackgroundResource(R.drawable.bg_list_item);
            mSelected.remove(id);
        } else {
            mSelected.add(id);
            view.setBackgroundResource(R.drawable.lv_item_selected);
        }

        if(mSelected.size() == 0) {
            mMode.finish();
        } else if(mMode != null) {
            mMode.invalidate();
        } else {
            mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
        }

        return true;
    }

    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The item is recognised later by its title text "Delete", so both strings must match.
            menu.add("Delete").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the selection count, for example "3 Selected".
            mode.setTitle(mSelected.size() + " Selected");
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getTitle().equals("Delete")) {
                for (long messageId : mSelected) {
                    //TODO db thread? progressbar?
                    AmberDataHelper.deleteMessage(messageId);
                }

                // Pluralises the toast: one deletion gives "", more give "s". The suffix is
                // formatted with the count into msg_deleted_message.
                String appendix = "";
                if (mSelected.size() > 1) {
                    appendix = "s";
                }

                Toast.makeText(MessageHistoryListActivity.this, String.format(getString(R.string.msg_deleted_message), mSelected.size(), appendix), Toast.LENGTH_SHORT).show();
                // Re-runs the bound cursor's query so deleted rows disappear without waiting for
                // the loader.
                mDbCursor.requery();
            } else {
                Toast.makeText(MessageHistoryListActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
            }

            // Finishing the mode clears mSelected, so the toast above has to read the count before
            // this call.
            mode.finish();
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            mSelected.clear();

            // Rebuilds the row views, which replaces the backgrounds set directly in
            // onItemLongClick.
            mListView.invalidateViews();
            mMode = null;
        }
    }

    /**
     * Always logs that the inbox was viewed; the push-open event is logged only when the screen
     * was opened from a notification.
     */
    private void logEventes() {
        Analytics.logEvent("INBOX_VIEWED");
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MessageActivity.REQUEST_CODE) {
            // Reloads after the message screen closes so its read state appears.
            getSupportLoaderManager().getLoader(MESSAGE_LIST_LOADER_ID).forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores the id and args and loads every row, newest first by received_time.
        return new SimpleCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                return DataBaseHelper.getDB().query("message_history",
                        new String[] {
                            "_id",
                            "message",
                            "received_time",
                            "is_read"
                        }, null, null, null, null, "received_time DESC");
            }
        };
    }

    private void initListView() {
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        // mDbCursor is still null here, so the adapter starts empty. The loader is started only
        // after the adapter is attached, so the first result has somewhere to go.
        mAdapter = new MessageCursorAdapter(this, mDbCursor, true, mSelected);
        mListView.setAdapter(mAdapter);
        getSupportLoaderManager().initLoader(MESSAGE_LIST_LOADER_ID, null, this);
    }

    private BroadcastReceiver mNewPushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getLoader returns null when no loader with this id exists; in that case the
            // broadcast is ignored.
            Loader<?> loader = getSupportLoaderManager().getLoader(MESSAGE_LIST_LOADER_ID);
            if (loader != null) {

                    loader.forceLoad();

            }
        }
    };


    @Override
    protected void onDestroy() {
        unregisterReceiver(mNewPushNotificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mDbCursor != null) {
            mDbCursor.close();
        }
        mDbCursor = cursor;
        mAdapter.changeCursor(mDbCursor);

        // Every completed load, including broadcast-triggered reloads, cancels all of this app's
        // notifications.
        mNotificationManager.cancelAll();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mDbCursor != null) {
            mDbCursor.close();
            mDbCursor = null;
        }
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The target screen depends on the displayed text: any message containing "receipt"
        // (case-sensitive) opens the receipt screen, and all others open the message screen. The
        // row id is passed as the message id.
        TextView msg = (TextView) v.findViewById(R.id.message_text);
        if(msg.getText().toString().contains("receipt")) {
            startActivityForResult(ReceiptActivity.getIntent(id), ReceiptActivity.REQUEST_CODE);
        } else {
            startActivityForResult(MessageActivity.getIntent(id), MessageActivity.REQUEST_CODE);
        }

        // Slides in from the right, mirroring the slide-out that MessageActivity plays when it
        // closes.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back first finishes this screen, then brings the home screen to the front.
        HomeActivity.showOnTop(this);
    }
}
