/*
 * Shows one booking passed in through the intent, lets the user cancel it or call support, and
 * polls the server every minute for the assigned car registration. Polling is a self-rescheduling
 * runnable on mHandler. Each tick starts a fresh CarRegistrationTask, but only while the booking
 * is not canceled and has no registration. The loop stops on pause, on stop or once a registration
 * arrives, and onResume restarts it. Cancelling goes through a confirmation dialog, then
 * onActivityResult, then CancelationTask, whose callbacks toggle the progress spinner and the
 * cancel button. A reply with success 1 marks mBooking canceled and redraws it with updateUI.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingDetailsActivity extends AmberActivity implements OnTaskExecutionListener {

    /**
     * Request codes that onActivityResult uses to tell the cancel-confirmation reply from the
     * call-dialog reply, so they must stay distinct.
     */
    private static final int REQUEST_CANCELING = 2;
    private static final int REQUEST_CALL = 4;

    /**
     * Passes the whole Booking as a parcelable under "booking_item", the key onCreate reads back;
     * back and up navigation play the reverse slide.
     */
    public static void show(Activity pActivity, Booking pData) {

        Intent intent = new Intent(pActivity, BookingDetailsActivity.class);
        intent.putExtra("booking_item", pData);
        pActivity.startActivity(intent);
        pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Booking on screen; changed in place when a registration arrives or cancellation succeeds,
     * and updateUI redraws from it.
     */
    private Booking mBooking;

    private View mRootView;

    /**
     * Kept so onDestroy can cancel a request still running.
     */
    private CancelationTask mCAncelationTask;
    private CarRegistrationTask mCarRegTask;
    /**
     * Created with the activity on the main thread, so the polling runnable and its reschedules
     * run there too.
     */
    private Handler mHandler = new Handler();

    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    private static final long REFRESH_TIME = 60 * 1000;

    // Polls for the car registration until it is known
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {

            // Rescheduling itself after each run keeps the loop alive until removeCallbacks is
            // called from onPause, onStop or a successful registration result.
            startCarRegistrationTask();

            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_details);

        // Spinner stays hidden until a task starts.
        setSupportProgressBarIndeterminateVisibility(false);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);

        TextView actionBarTitle = (TextView) findViewById(R.id.ab_title);
        actionBarTitle.setText(R.string.lb_booking_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the back arrow with navbar_text via SRC_ATOP so it matches the custom title.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Read back from the extra put by show; the rest of the class uses mBooking without a null
        // check, so it assumes the extra is present.
        mBooking = getIntent().getParcelableExtra("booking_item");

        // Content root, passed to UiUtils as the parent for view lookups.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Draws the fields first, then posts the first poll at once rather than after
        // REFRESH_TIME.
        updateUI();
        mHandler.post(mTimerRefresh);

        Analytics.logViewBooking(mBooking.reference);
    }

    /**
     * A canceled booking or a known registration skips the request, so the timer keeps ticking
     * without network work. A new task is built each time because an AsyncTask executes only once;
     * mCarRegTask holds only the latest.
     */
    private void startCarRegistrationTask() {

        if(!mBooking.isCanceled && !mBooking.isCarRegExist()){

            mCarRegTask = new CarRegistrationTask();
            mCarRegTask.execute(mBooking);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reverse slide so the screen leaves to the right, mirroring show.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops polling when the screen is hidden; onResume posts the runnable again.
        mHandler.removeCallbacks(mTimerRefresh);
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacks(mTimerRefresh);
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled with interruption allowed; CarRegistrationTask checks
        // isCancelled before touching the UI.
        if(mCAncelationTask != null){
            mCAncelationTask.cancel(true);
        }

        if(mCarRegTask != null){
            mCarRegTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts polling on return to the screen; it runs immediately, then every minute.
        mHandler.post(mTimerRefresh);
    }

    /**
     * Redraws every field from mBooking; called from onCreate and after a successful cancellation.
     */
    private void updateUI() {

        UiUtils.setText(mRootView, R.id.txt_address, mBooking.address);
        UiUtils.setText(mRootView, R.id.txt_post_code, mBooking.postCode);
        UiUtils.setText(mRootView, R.id.txt_reference, mBooking.bookCustomerReference);
        UiUtils.setText(mRootView, R.id.txt_booked_for, UiUtils.convertDate(mBooking.bookingTime,this));
        UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
        UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getPassengers() + getString(R.string.lb_passengers_space));

        // A bookingTime of 0 hides the booked-for label and value; INVISIBLE keeps their space in
        // the layout.
        if(mBooking.bookingTime == 0){
            findViewById(R.id.anc3).setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_booked_for).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.anc3).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_booked_for).setVisibility(View.VISIBLE);
        }

        // Three states: cancel allowed shows the button and hides the hint. Canceled shows a red
        // message and the cancel stamp, and hides the where-is button. Otherwise a gray
        // cannot-be-canceled hint is shown.
        if(!mBooking.isCancelAllowed()) {

            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            findViewById(R.id.txt_hint).setVisibility(View.VISIBLE);

            if(mBooking.isCanceled) {

                UiUtils.setText(mRootView, R.id.txt_hint, R.string.msg_booking_has_been_canceled);
                UiUtils.setTextColor(mRootView, R.id.txt_hint, getResources().getColor(R.color.text_red));

                findViewById(R.id.btn_where_is).setVisibility(View.GONE);
                findViewById(R.id.img_stamp_cancel).setVisibility(View.VISIBLE);

            } else {

                findViewById(R.id.img_stamp_cancel).setVisibility(View.GONE);

                UiUtils.setText(mRootView, R.id.txt_hint, R.string.lb_booking_cannot_be_canceled);
                UiUtils.setTextColor(mRootView, R.id.txt_hint, getResources().getColor(R.color.text_gray));
            }
        } else {

            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_hint).setVisibility(View.GONE);
        }
    }

    /**
     * Formats bookingTime as a two-digit day, abbreviated month name plus a dot, four-digit year,
     * and 24-hour hours and minutes. Every conversion reads the one Calendar argument through the
     * 1$ index.
     */
    @SuppressLint("DefaultLocale")
    private String formatTime() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mBooking.bookingTime);
        return String.format("%1$td %1$tb. %1$tY, %1$tH:%1$tM", calendar);
    }




    /**
     * Up finishes with the same reverse slide as back; other items fall through to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                result = true;
                break;

            default:
                result =  super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Opens a dialog; the reply arrives in onActivityResult under REQUEST_CALL, and only RESULT_OK
     * places the call.
     */
    public void onMakeCall(View button){

        Dialog.show(this, R.string.support_num, R.string.lb_make_a_call, REQUEST_CALL, true);
    }

    /**
     * Yes/no confirmation built from extras; only a RESULT_OK reply starts the cancellation.
     */
    public void onCancelBooking(View button) {

        Intent intent = new Intent(this, Dialog.class);
        intent.putExtra("extra_dialog_title", getString(R.string.dlg_title_cancel_booking));
        intent.putExtra("extra_dialog_content", getString(R.string.msg_your_booking_will_be_cancelled));
        intent.putExtra("extra_ok_button", getString(R.string.yes));
        intent.putExtra("extra_cancel_button", getString(R.string.no));
        startActivityForResult(intent, REQUEST_CANCELING);
    }

    public void onTrackCar(View button) {

        TrackMyCarActivity.show(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The two checks are independent; any other request code or a non-OK result does nothing.
        if (requestCode == REQUEST_CANCELING && resultCode == RESULT_OK) {

            // The activity is both context and listener, so onTaskPreExecute and onTaskPostExecute
            // receive the task's callbacks.
            mCAncelationTask = new CancelationTask(this, this);
            mCAncelationTask.execute(mBooking);
        }

        if (requestCode == REQUEST_CALL && resultCode == RESULT_OK){

            CallHelper call = new CallHelper(this);
            call.callSupport();
        }
    }

    /**
     * Only the cancel button is toggled, so it cannot be pressed again while a cancel request
     * runs.
     */
    private void setUiEnabled(boolean isAnabled){

        findViewById(R.id.btn_cancel).setEnabled(isAnabled);
    }

    @Override public void onTaskPreExecute() {

        setUiEnabled(false);
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * A null response only restores the UI. optInt returns 0 for a missing key, so only an
     * explicit success of 1 marks the booking canceled.
     */
    @Override public void onTaskPostExecute(JSONObject response) {

        setSupportProgressBarIndeterminateVisibility(false);
        setUiEnabled(true);

        if(response != null) {

            int success = response.optInt("success");

            if(success == 1) {

                mBooking.isCanceled = true;
                updateUI();
            }
        }
    }

    /**
     * Fetches the vehicle registration for mBooking.reference, and only when online.
     */
    private class CarRegistrationTask extends AsyncTask<Booking, Void, JSONObject>{

        /**
         * Set on the main thread in onPreExecute and read in doInBackground, so the online check
         * happens once, before the request.
         */
        private boolean isNetworkAvailable = false;

        @Override protected void onPreExecute() {

            // When offline the spinner stays hidden and doInBackground returns null without a
            // request.
            if(!ServerFacade.isOnline(BookingDetailsActivity.this)) {
                isNetworkAvailable = false;

            } else {

                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);

                isNetworkAvailable = true;
            }
        }

        /**
         * Any IO, HTTP or JSON failure is logged to analytics and yields null, which onPostExecute
         * ignores; the next poll a minute later tries again.
         */
        @Override protected JSONObject doInBackground(Booking... params) {

            JSONObject response = null;

            if(isNetworkAvailable) {
                if(!isCancelled()){

                    try {

                        response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/retrievebookingreference", getParams());
                    } catch (IOException e) {
                        Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                        e.printStackTrace();
                    } catch (HttpException e) {
                        Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                        e.printStackTrace();
                    } catch (JSONException e) {
                        Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                        e.printStackTrace();
                    }
                }
            }

            return response;
        }

        /**
         * Hides the spinner, then ignores null responses and results arriving after cancel.
         */
        @Override protected void onPostExecute(JSONObject response) {

            setSupportProgressBarIndeterminateVisibility(false);

            if(response != null) {
                if(!isCancelled()){

                    // "-1" means no vehicle has been assigned yet
                    if(response.optInt("success") == 1 && !response.optString("vehicleRegistration").equals("-1")){

                        // Stores and shows the registration, then removes the callback so no
                        // further polls run.
                        mBooking.updateCarReg(response.optString("vehicleRegistration"));
                        UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
                        mHandler.removeCallbacks(mTimerRefresh);
                    }
                }
            }
        }

        /**
         * Request parameters: the uuid and taxi company id from settings, plus the reference of
         * this booking.
         */
        private HashMap<String, String> getParams(){

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", AmberApp.getSettings().obtainUuid());
            params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            params.put("reference", mBooking.reference);

            return params;
        }
    }
}
