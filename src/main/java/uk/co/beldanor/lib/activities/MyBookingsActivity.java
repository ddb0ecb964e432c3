/*
 * Lists the rows of the "history" table, sorted by isCanceled ascending and then newest
 * bookingTime first, and lets the user open, delete or cancel them. A long press puts one row id
 * into mSelected and starts an action mode. Its Delete item, after a confirm dialog, hands the
 * selection to deleteSelectedBookings. That method picks for each booking between a server cancel,
 * a delete-only offer and a plain delete. On the cancel path, cancelledId carries the booking from
 * the confirm dialog through CancelationTask to onTaskPostExecute, and mViewLocker covers the
 * screen while the task runs.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.testflightapp.lib.TestFlight;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.adapters.BookingsHistoryAdapter;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MyBookingsActivity extends AmberListActivity implements OnTaskExecutionListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    //======================================================================================================
    // Fields
    //======================================================================================================

    private Cursor mCursor;

    private ListView mListView;

    /**
     * Non-null only while the Delete action mode is showing; onDestroyActionMode sets it back to
     * null, which tells onItemLongClick to start a new mode.
     */
    ActionMode mMode;

    /**
     * Row ids picked by long press; the same set is handed to BookingsHistoryAdapter in
     * initListView. onItemLongClick clears it before adding, so it holds one id at most.
     */
    private Set<Long> mSelected = new HashSet<Long>();

    private CancelationTask mTask;

    /**
     * Overlay made visible by setUiEnabled(false) while a cancel request runs.
     */
    private View mViewLocker;

    /**
     * Id of the booking awaiting cancellation, or -1 for none. It is set in deleteSelectedBookings
     * and cleared by a long press, by the cancel dialog's Cancel button or by a successful cancel.
     * cancelBooking starts no task while it is -1, and onTaskPostExecute deletes this id from
     * history.
     */
    private long cancelledId = -1;

    //======================================================================================================
    // Public Implementation
    //======================================================================================================

    public static void show(Activity pActivity) {
        pActivity.startActivity(new Intent(pActivity, MyBookingsActivity.class));
        // Must follow startActivity so the fade applies to this transition.
        pActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //======================================================================================================
    // Private Implementation
    //======================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView; it enables the toolbar spinner used during
        // cancellation.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_my_bookings);
        // The spinner stays hidden until onTaskPreExecute shows it.
        setSupportProgressBarIndeterminateVisibility(false);
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        DrawerHelper amberDrawerActionBarHelper = new DrawerHelper(this,getSupportActionBar(),actionBar);
        amberDrawerActionBarHelper.setTitle(R.string.my_bookings_lowercase);

        // getListView needs the layout set above; initListView then relies on mListView.
        mListView = getListView();
        initListView();
        initiLockerView();
        Analytics.logEvent("RECENT_BOOKINGS_VIEWED");
    }

    private void initiLockerView() {
        mViewLocker = findViewById(R.id.view_lock);
        // Swallows touches while the locker is shown
        mViewLocker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Handles each id in mSelected in turn, choosing by the booking's time and cancelled flag. For
     * example, a not-cancelled booking that Booking.isCancelAllowed accepts gets a cancel confirm
     * dialog, while an already cancelled one falls through to the plain delete. Only the plain
     * delete changes the data before the requery; the dialog paths change it later, from their own
     * listeners.
     */
    private void deleteSelectedBookings(int msgId) {
        for (long id : mSelected) {
            Booking booking = AmberDataHelper.getBookingFromDataBase(id);
            long bookingTime = booking.bookingTime;
            boolean isCancelled = booking.isCanceled;
            boolean isCancelAllowed = Booking.isCancelAllowed(bookingTime, isCancelled);

            // The id is remembered now because cancelBooking only runs the task if cancelledId is
            // still not -1 when the user presses OK.
            if (isCancelAllowed) {
                cancelledId = booking._id;
                showCancelConfirmDialog(R.string.dlg_title_cancel_booking,R.string.msg_your_booking_will_be_cancelled,booking);
            } else if (!isCancelled && Booking.inLiveInterval(bookingTime)) {
                TestFlight.log("Live interval");
                showDeleteOnlyConfirmDialog(R.string.lb_cannot_cancel, R.string.msg_cannot_cancel,id);
            } else {
                TestFlight.log("Simple delete");
                AmberDataHelper.deleteBookingFromHistory(id);
                Toast.makeText(this,R.string.msg_booking_has_been_deleted,Toast.LENGTH_SHORT).show();
            }
        }
        // Refreshes the list so rows deleted directly above disappear.
        mCursor.requery();
    }

    /**
     * OK removes the booking through both data-helper deletes and then requeries; Cancel or a
     * back-dismiss changes nothing.
     */
    private void showDeleteOnlyConfirmDialog(int titleResId, int textResId,final long bookingId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId).setMessage(textResId).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AmberDataHelper.deleteBookingFromHistoryKeepActive(bookingId);
                AmberDataHelper.deleteActiveBooking(bookingId);
                mCursor.requery();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog bookingDialog = builder.create();
        bookingDialog.show();
    }

    /**
     * OK passes the booking to cancelBooking; Cancel resets cancelledId so no task can start.
     * Dismissing with back runs neither listener and leaves cancelledId as it was set.
     */
    private void showCancelConfirmDialog(int titleResId, int textResId,final Booking booking) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId).setMessage(textResId).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TestFlight.log("CancelAllowed");
                cancelBooking(booking);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelledId = -1;
            }
        });

        AlertDialog bookingDialog = builder.create();
        bookingDialog.show();
    }

    /**
     * Final confirmation for the action mode's Delete item.
     */
    private void showConfirmDialog(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(text).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletion must run before the mode ends, because finishing the mode clears
                // mSelected in onDestroyActionMode.
                deleteSelectedBookings(R.string.msg_deleted_booking);
                if (mMode != null)
                    mMode.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog bookingDialog = builder.create();
        bookingDialog.show();
    }

    private void initListView() {
        // Reads all columns of every history row; startManagingCursor below ties the cursor's
        // lifecycle to this activity.
        mCursor = DataBaseHelper.getDB().query("history", null, null, null, null, null,
                "isCanceled, bookingTime DESC");

        // The adapter gets mSelected to draw highlights and this activity as a listener.
        mListView.setAdapter(new BookingsHistoryAdapter(this, mCursor, true, mSelected, this));
        startManagingCursor(mCursor);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // A new pick drops any cancellation left pending.
        cancelledId = -1;

        // Redraws all rows so the earlier highlight goes before the new row's view is marked.
        mListView.invalidateViews();
        // Clearing first keeps at most one id, so the new pick replaces the old one.
        mSelected.clear();
        if (mSelected.isEmpty()) {
            mSelected.add(id);
            view.setBackgroundResource(R.drawable.lv_item_selected);
            if (mSelected.size() == 0) {
                mMode.finish();
            } else if (mMode != null) {
                mMode.invalidate();
            } else {
                mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
            }
        } else {
            Toast.makeText(this, R.string.msg_only_one, Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (position >= 0) {
            // The booking is loaded by the adapter's item id for that position.
            Booking booking = AmberDataHelper.getBookingFromDataBase(mListView.getAdapter().getItemId(position));
            BookingDetailsActivity.show(this, booking);
        }
    }

    /**
     * Starts CancelationTask with this activity as its listener, so onTaskPreExecute and
     * onTaskPostExecute bracket the request.
     */
    public void cancelBooking(Booking booking) {
        if (cancelledId != -1) {
            mTask = new CancelationTask(this, this);
            mTask.execute(booking);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen, and HomeActivity is then brought to the front.
        super.onBackPressed();
        HomeActivity.showOnTop(this);
    }

    //======================================================================================================
    // Inner
    //======================================================================================================

    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // onActionItemClicked matches this item by its title, so both strings must change
            // together.
            MenuItem mi = menu.add("Delete").setIcon(R.drawable.ic_delete);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the count; one selected id gives "1 Selected". Returning false means
            // the menu itself was not changed.
            mode.setTitle(mSelected.size() + " Selected");
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getTitle().equals("Delete")) {
                // Plural when more than one id is selected: 2 gives "bookings" in the formatted
                // message.
                String itemName = "booking";
                if (mSelected.size() > 1)
                    itemName += "s";
                showConfirmDialog(getString(R.string.lb_delete_now), String.format(getString(R.string.msg_deleting_recent_booking), mSelected.size(), itemName));
            } else {
                Toast.makeText(MyBookingsActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();

            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode drops the selection and redraws to remove highlights; a null mMode
            // lets the next long press start a fresh mode.
            mSelected.clear();
            mListView.invalidateViews();
            mMode = null;

        }
    }

    //======================================================================================================
    // Implements
    //======================================================================================================

    @Override
    public void onTaskPreExecute() {
        // Locks the screen and shows the spinner until onTaskPostExecute undoes both.
        setUiEnabled(false);
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    private void setUiEnabled(boolean isEnabled) {
        if (isEnabled) {
            mViewLocker.setVisibility(View.GONE);
        } else {
            mViewLocker.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskPostExecute(JSONObject response) {
        setSupportProgressBarIndeterminateVisibility(false);
        setUiEnabled(true);
        // Only a non-null response with success 1 counts, since optInt gives 0 when the key is
        // missing. Any other result keeps the row and cancelledId, with no message shown.
        if ((response != null) && response.optInt("success") == 1) {
            // Deletes by cancelledId, which must still hold the cancelled booking's id at this
            // point.
            AmberDataHelper.deleteBookingFromHistory(cancelledId);
            // Back may have closed the screen while the request ran: no list or dialog then.
            if (isFinishing()) return;
            mCursor.requery();
            cancelledId = -1;
            showDialog(R.string.title_booking_cancelled, R.string.msg_your_booking_has_been_cancelled);
        }
    }

    /**
     * Plain information dialog whose OK only closes it.
     */
    private void showDialog(int titleResId, int textResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId).setMessage(textResId).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog bookingDialog = builder.create();
        bookingDialog.show();
    }

}
