/*
 * Cancels a booking on the server off the UI thread and reflects the outcome in the app.
 * onPreExecute checks connectivity and records it in a flag that doInBackground reads before
 * posting the device uuid, taxi company id and booking reference. onPostExecute always passes the
 * parsed reply to the listener, then either marks the booking canceled locally and logs an
 * analytics event, or shows an error screen.
 */
package uk.co.beldanor.lib.activities.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.BookingDetailsActivity;
import uk.co.beldanor.lib.activities.ErrorActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;

public class CancelationTask extends AsyncTask<Booking, Void, JSONObject> {
    private static final String TAG = "CancelationTask";
    /**
     * Written on the UI thread before the background step runs; when false, no request is sent and
     * the result is null.
     */
    private boolean isNetworkAvailable = false;
    private Activity mActivit;
    private OnTaskExecutionListener mListener;
    private Booking mBooking;

    public CancelationTask(Activity activit, OnTaskExecutionListener taskListener) {
        super();
        mActivit = activit;
        mListener = taskListener;
    }

    @Override
    protected void onPreExecute() {
        if (!ServerFacade.isOnline(mActivit)) {
            isNetworkAvailable = false;
            Toast.makeText(mActivit, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            isNetworkAvailable = true;
            mListener.onTaskPreExecute();
        }
    }

    @Override
    protected JSONObject doInBackground(Booking... params) {
        JSONObject object = null;
        if (isNetworkAvailable) {
            // Only the first booking is used; it is kept for building the parameters and for the
            // local update after success.
            mBooking = params[0];
            try {
                String response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/cancelbooking", getParams());
                // An empty reply, like any caught exception, leaves the result null.
                if (!TextUtils.isEmpty(response)) {
                    object = new JSONObject(response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        AmberLog.d(TAG, "Response: " + response);
        // Called even when offline, although onTaskPreExecute was skipped then.
        mListener.onTaskPostExecute(response);
        // Null covers no network, request or parse failures and empty replies, all shown as the
        // generic error.
        if (response == null) {
            onCancelingFailed(null);
        } else {
            try {
                // A success value of 1 counts as canceled; any other value shows the server's
                // description, and a missing key is only logged.
                if (response.getInt("success") == 1) {
                    onCancelingSuccess();
                } else {
                    onCancelingFailed(response.getString("description"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("reference", mBooking.reference);
        return params;
    }

    private void onCancelingFailed(String description) {
        if (description == null) {
            ErrorActivity.show(mActivit, mActivit.getString(R.string.smth_wrong), true, false);
        } else {
            ErrorActivity.show(mActivit, description, false, true);
        }
        // On the booking details screen a failed cancel also closes that screen.
        if (mActivit instanceof BookingDetailsActivity) {
            mActivit.finish();
        }
    }

    private void onCancelingSuccess() {
        notifyAppBookCanceled();
        Analytics.logEvent("BOOKING_CANCELLED");
    }

    private void notifyAppBookCanceled() {
        AmberDataHelper.markBookingCanceled(mBooking._id);
    }

}
