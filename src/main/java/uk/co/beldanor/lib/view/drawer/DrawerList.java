/*
 * Navigation drawer list that builds its own rows on creation, highlights the row of the screen it
 * sits in, and acts on taps. A tapped row is identified by its text resource id: screen rows start
 * the matching activity and finish the current one, call rows place a call and keep the screen,
 * and two message text ids queue a form POST on a request queue shared by all instances. The
 * static classes table maps row positions back to activity classes for highlighting, so it must
 * follow the row order built in init. The list must be a direct child of a DrawerLayout, which
 * selectItem and closeDrawer rely on.
 */
package uk.co.beldanor.lib.view.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.MessageHistoryListActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.MyDetailsActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.CallHelper;

public class DrawerList extends ListView {
    private static final String VOLLEY = "VolleyGCMResponse";
    private static final String LOG_TAG = DrawerList.class.getSimpleName();

    /**
     * Indexed by drawer position as the rows stand with payments on (the add-card row at 7); null
     * slots are the two call rows, which open no screen, and the add-card row. With payments off
     * the My details row moves up to 7, which getActivityIndex allows for.
     */
    private static final List<Class> classes = Arrays.asList(HomeActivity.class,
            TrackMyCarActivity.class,
            null,
            MyBookingsActivity.class,
            LeaveFeedbackActivity.class,
            MessageHistoryListActivity.class,
            null,
            null,
            MyDetailsActivity.class);

    private Activity mActivity;
    /**
     * Rows in display order; the adapter shows this same list and selectItem reads it by position.
     */
    private ArrayList<DrawerMenuItem> mMenuItems;
    /** One queue, and one set of dispatcher threads, for every drawer of the app. */
    private static RequestQueue sQueue;

    public DrawerList(final Context context) {
        super(context);
        init(context);
    }

    public DrawerList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerList(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // The constructor's context is cast, so the list can only be inflated with an Activity
        // context; any other throws ClassCastException.
        mActivity = (Activity) context;
        // Created once from the application context, so the shared queue does not keep the first
        // activity alive.
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        mMenuItems = new ArrayList<>();
        // Row order here must match the classes table, since highlighting relies on positions
        // lining up.
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.home, R.drawable.new_ic_home));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.lbcp_track_my_car, R.drawable.new_ic_car));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.call_driver, R.drawable.new_ic_phone));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.my_bookings, R.drawable.new_ic_bookings).setShowsBookingCountBadge(true));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.leave_feedback, R.drawable.new_ic_feedback));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.message_history, R.drawable.new_ic_message));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.call_amber, R.drawable.new_ic_telephone));
        // Boolean.valueOf is true only for the text "true" in any case; any other resource value
        // leaves the add-card row out and moves My details up one position.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active))) {
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.add_card, R.drawable.ic_menu_card_details));
        }
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.my_details, R.drawable.new_ic_details));
        final DrawerMenuAdapter adapter =
                new DrawerMenuAdapter(mActivity, R.layout.new_drawer_list_item, mMenuItems);
        setAdapter(adapter);

        // Highlighting needs the adapter in place, so it follows setAdapter.
        updateSelected();

        setOnItemClickListener(new DrawerItemClickListener());
    }

    private void updateSelected() {
        //Highlight current activity
        final int activityIndex = getCurrentIndex();
        // -1 comes from an activity class not found in the table; nothing is checked then.
        if (activityIndex != -1) {
            setItemChecked(activityIndex, true);
        }
    }

    /**
     * A row the list already reports as checked wins; otherwise the position is worked out from
     * the activity class.
     */
    private int getCurrentIndex() {
        return (getCheckedItemPosition() != INVALID_POSITION) ? getCheckedItemPosition() :
                getActivityIndex();
    }

    /**
     * Example: in MyDetailsActivity indexOf gives 8; with payments on both lists hold 9 entries
     * and 8 is kept, with payments off the menu has 8 rows and 8 - (9 - 8) = 7 is returned. A
     * class not in the table yields -1 unchanged.
     */
    private int getActivityIndex() {
        final int index = classes.indexOf(mActivity.getClass());
        // Rows after the add-card slot move up by one when payments are off and that row is left out.
        return index > 7 ? index - (classes.size() - mMenuItems.size()) : index;
    }

    private void selectItem(final int position) {
        // Checked before the drawer is touched, because closeDrawer casts the parent.
        if (!(getParent() instanceof DrawerLayout)) {
            throw new IllegalStateException(LOG_TAG + " should have DrawerLayout as it's parent.");
        }

        // The drawer is closed first for every row, including the call rows that keep this screen
        // open.
        closeDrawer();

        // Rows are matched by text id, not by position, so the dispatch does not depend on row
        // order; only the classes table does.
        final int textId = mMenuItems.get(position).getTextId();
        if (textId == R.string.home) {
            HomeActivity.show(mActivity);
            // Finishing after starting the new screen means the previous drawer screen is not left
            // on the back stack.
            mActivity.finish();
        } else if (textId == R.string.message_history) {
            MessageHistoryListActivity.start(mActivity);
            mActivity.finish();
        }else if (textId == R.string.my_bookings) {
            MyBookingsActivity.show(mActivity);
            mActivity.finish();
        } else if (textId == R.string.my_details) {
            MyDetailsActivity.show(mActivity);
            mActivity.finish();
        } else if (textId == R.string.leave_feedback) {
            LeaveFeedbackActivity.show(mActivity, true);
            mActivity.finish();
        } else if (textId == R.string.call_amber) {
            new CallHelper(mActivity).callSupport();
            // No new screen opens, so the highlight is applied again for the screen still shown.
            updateSelected();
        } else if (textId == R.string.call_driver) {
            new CallHelper(mActivity).callDriver();
            updateSelected();
        } else if (textId == R.string.lbcp_track_my_car) {
            TrackMyCarActivity.show(mActivity);
            mActivity.finish();
        } else if (textId == R.string.demand_car_arrive_message) {
            // The request goes on the shared queue, and its outcome reaches the listeners below,
            // which only log it.
            sQueue.add(new DemandGCMNotificationFromServer(
                    AmberApp.getSettings().getPhoneNumber(),
                    "Your Amber Car Will Arrive Shortly It Is A BLUE SKODA SE07 UZ* Ensure The Meter Is On And Please Text Back With Any Feedback Good Or Bad Thank You",
                    successListener,
                    errorListener));
        } else if (textId == R.string.demand_raw_message) {
            sQueue.add(new DemandGCMNotificationFromServer(
                    AmberApp.getSettings().getPhoneNumber(),
                    "Hi! How are you? App works fine.",
                    successListener,
                    errorListener));

        } else if (textId == R.string.add_card && Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active))) {
            ListCardsActivity.start(mActivity);
            mActivity.finish();
        } else if (textId != 0) {
            throw new IllegalStateException(mMenuItems.get(position).toString() + " selection was not handled.");
        }
    }

    /**
     * Logs only; a failed request has no visible effect.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AmberLog.d(VOLLEY, "Error: " + error + " with message:" + error.getMessage());
        }
    };

    private Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            AmberLog.d(VOLLEY, response);
        }
    };

    /**
     * Assumes the parent is the DrawerLayout; selectItem checks this first, but the direct call
     * from onItemClick gets a ClassCastException if the parent is anything else.
     */
    private void closeDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) getParent();
        assert drawerLayout != null;
        drawerLayout.closeDrawer(this);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Compares with the activity's own row, not the checked one, so tapping the current
            // screen only closes the drawer instead of restarting it.
            final int curentIndex = getActivityIndex();
            if (curentIndex != position) {
                selectItem(position);
            } else {
                closeDrawer();
            }
        }
    }

    /**
     * Volley POST request to a fixed path under the usual base URL; Volley builds the body by
     * form-encoding the map returned by getParams.
     */
    public static class DemandGCMNotificationFromServer extends Request<String> {
        private final Response.Listener<String> mListener;
        private final Map<String, String> mParams;

        public DemandGCMNotificationFromServer(
                String phoneNumber,
                String message,
                Response.Listener<String> listener,
                Response.ErrorListener errorListener){
            super(Request.Method.POST, APIURL.BASE_URL.USUAL.toString() + "private/sendsms/send", errorListener);
            mListener = listener;
            mParams = new HashMap<String, String>();

            // Fixed values for u, p, a, b, o and s, then the recipient number in t and the message
            // text in m.
            mParams.put("u", "USERNAME_PLACEHOLDER");
            mParams.put("p", "PASSWORD_PLACEHOLDER");
            mParams.put("a", "LS1 2CD");
            mParams.put("b", "LS1 3FG");
            mParams.put("o", "0");
            mParams.put("s", "1");

            mParams.put("t", phoneNumber);
            mParams.put("m", message);
        }

        @Override
        public Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return null;
        }

        @Override
        protected void deliverResponse(String response) {
            // Hands the response to the listener given at construction.
            mListener.onResponse(response);
        }
    }
}
