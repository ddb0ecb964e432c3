/*
 * Shows a map with the current taxi position and the pickup point for each active booking, plus
 * the straight-line distance and an estimated time for the first booking. A TaxiLocationLoader
 * reads active bookings from the local database on a background thread. It asks the server for
 * each vehicle's position and, where needed, for pickup coordinates, and returns a list of
 * DescriptionLocation values. onLoadFinished clears the map, adds taxi and pickup markers, fits
 * the camera to them and fills the distance and due labels, or shows a dialog on error or when
 * nothing was located. While bookings are active, a Handler runnable restarts the loader every ten
 * seconds between onResume and onPause or onStop, and a GoogleApiClient connected with the
 * lifecycle supplies the device-location flag used for analytics.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.EOFException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.SpannableStringBuilder;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;
import uk.me.jstott.jcoord.OSRef;

public class TrackMyCarActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<List<DescriptionLocation>>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Tag for Log calls, including those made from the nested loader.
     */
    private static final String LOG_CAT = TrackMyCarActivity.class.getSimpleName();
    /**
     * Zoom level applied by animateMapToPosition after centring on the default position.
     */
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Multiplier from meters to miles; 1609.344 m times this gives about 1.0 mile.
     */
    private static final double METERS_TO_MILES = 0.000621371192;
    /**
     * Divisor used by convertMilesToTime beyond 1.2 miles, so 5 miles gives 5 / 0.5 = 10 minutes.
     */
    private static final double TAXI_MINUTES_PER_MILE = 0.5; // 0.5 miles/minute
    /**
     * Delay between runs of mTimerRefresh, each of which restarts the loader.
     */
    private static final long REFRESH_TIME = 10000L; // 10 seconds
    /**
     * Divisor applied to server coordinates for vehicles and for non-grid pickups before they are
     * passed to LatLng; for example 180000000 / 3600000.0 = 50.0.
     */
    private static final double MOBITEXI_LAT_LNG_TRANSFORM = 3600000.0;
    private static final LocationRequest MY_LOCATION_REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Fallback map centre read from the latitude and longitude string resources in onCreate. It is
     * static, so every instance shares it, and it must be set before initMap places the hidden
     * default marker there.
     */
    private static LatLng DEFAULT_POSITION;

    /**
     * Created during construction with no Looper argument, so it posts to the thread that built
     * the activity; used to post and cancel mTimerRefresh.
     */
    private Handler mHandler = new Handler();

    /**
     * Taxi markers on the map. It starts with the hidden default marker from initMap and is
     * emptied together with mMap.clear() on each load, so it never holds removed markers.
     */
    private List<Marker> mMarkersTaxi = new ArrayList<Marker>();
    /**
     * Pickup markers added by the latest load; together with mMarkersTaxi it defines the camera
     * bounds in showAllPins.
     */
    private List<Marker> mMarkersPicUps = new ArrayList<Marker>();
    private GoogleMap mMap;
    private TextView mTvDistance;
    private TextView mTvTime;
    /**
     * Set in onLoadFinished after a successful load or after the no-location dialogs; combined
     * with isMyLocationAvailable to decide when the success analytics event is logged.
     */
    private boolean isCarsDisplayed = false;
    /**
     * Becomes true once a device location is known, from onConnected or onLocationChanged, and is
     * never set back to false.
     */
    private boolean isMyLocationAvailable = false;
    private Location mMyLocation;
    /**
     * Built in buildGoogleApiClient during onCreate, so it is non-null by the time onStart and
     * onResume connect it.
     */
    protected GoogleApiClient mGoogleApiClient;
    private AlertDialog mDialog;


    /**
     * Starts this activity with no extras; the loader reads the bookings from the local database
     * itself.
     */
    public static void show(Context context) {
        final Intent intent = new Intent(context, TrackMyCarActivity.class);
        context.startActivity(intent);
    }

    /**
     * Renders the distance label as a leading space, the value rounded to one decimal in bold,
     * then the upper-cased miles text. Font sizes shrink with digit count: 1.0 counts as two
     * digits, giving 28 and 15, while 12.3 counts as three, giving 23 and 13.
     */
    private void setDistanceValue(double value) {
        double roundedDistance = round(value, 1);
        String distance = String.valueOf(roundedDistance);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(" ");

            strBuilder.appendWithSpans(distance, SpannableStringBuilder.BOLD_STYLE_SPAN, getSizeSF(distance));
            strBuilder.appendWithSpans(getResources().getString(R.string.miles).toUpperCase(), getSizeSU(distance));
            mTvDistance.setText(strBuilder);
    }

    /**
     * Size for the unit text after the number. The decimal point is dropped before counting, three
     * digits give 13, more give 12 and fewer give 15; the true flag makes the size
     * density-independent.
     */
    private AbsoluteSizeSpan getSizeSU(String distance) {
        String digits =  distance.replace(".","");
        int size;
        if (digits.length() == 3) {
            size = 13;
        } else if (digits.length() > 3) {
            size = 12;
        } else {
            size = 15;
        }
        return new AbsoluteSizeSpan(size, true);
    }

    /**
     * Size for the bold number, counted the same way as getSizeSU: two or fewer digits give 28,
     * three give 23, more give 19.
     */
    private AbsoluteSizeSpan getSizeSF(String distance) {
        String digits = distance.replace(".","");
        int size;
        if (digits.length() == 3) {
            size = 23;
        } else if (digits.length() > 3) {
            size = 19;
        } else {
            size = 28;
        }
       return new AbsoluteSizeSpan(size, true);
    }

    /**
     * Renders the due label the same way as the distance after rounding the minutes to a whole
     * number and padding single digits with a zero. For example, 4 becomes "04" and 12 stays "12".
     */
    private void setDueValue(double value) {
        int roundedDue = (int)round(value, 0);
        String strDue;
        if (roundedDue > 9) {
            strDue = roundedDue + "";
        }
        else {
            strDue ="0" + roundedDue;
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(" ");
            strBuilder.appendWithSpans(strDue, SpannableStringBuilder.BOLD_STYLE_SPAN, getSizeSF(strDue));
            strBuilder.appendWithSpans(getResources().getString(R.string.min).toUpperCase(), getSizeSU(strDue));
            mTvTime.setText(strBuilder);
    }

    /**
     * Rounds half up to the given decimal places through BigDecimal; a negative place count throws
     * IllegalArgumentException. new BigDecimal(double) keeps the exact binary value, so 0.25
     * rounds to 0.3 with one place, while a value stored just under a half-way point rounds down.
     */
    private static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    private static double metersToMiles(double meters) {
        return meters * METERS_TO_MILES;
    }

    /**
     * Estimates minutes from miles with fixed steps for short trips: under 0.1 gives 0, up to 0.3
     * gives 2, up to 0.7 gives 4 and up to 1.2 gives 6. Beyond that, miles are divided by
     * TAXI_MINUTES_PER_MILE, so 3 miles gives 6 minutes.
     */
    private static double convertMilesToTime(double miles) {
        double minutes;

        if (miles < 0.1 ) {

            minutes = 0;
        } else if (miles <= 0.3) {

            minutes = 2;
        } else if (miles <= 0.7) {

            minutes = 4;
        } else if (miles <= 1.2) {

            minutes = 6;
        } else {
            minutes = miles / TAXI_MINUTES_PER_MILE;
        }

        return minutes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView; the spinner is then hidden until startAnimation.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actv_wheres_my_car);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        setSupportProgressBarIndeterminateVisibility(false);

        // Must run before initMap, which places the default marker and centres the camera on this
        // position.
        DEFAULT_POSITION = new LatLng(Double.parseDouble(getString(R.string.latitude)),
                Double.parseDouble(getString(R.string.longitude)));

        new DrawerHelper(this, getSupportActionBar(), actionBar).setTitleWithIcon(R.string.lb_track_my_car);

        // Both labels must be found before resetTaxiLocation, which writes dashes into them.
        mTvDistance = (TextView) findViewById(R.id.distance);
        mTvTime = (TextView) findViewById(R.id.time);

        // The client must exist before onStart connects it, and the map must exist before the
        // loader result is drawn onto it.
        buildGoogleApiClient();
        initMap();
        // Hides the default taxi marker and shows dashes until the first load arrives.
        resetTaxiLocation();
        startAnimation();
        // Loader id 0 is reused by refreshScreen and by the refresh menu item, which restart it to
        // fetch fresh positions.
        getSupportLoaderManager().initLoader(0, null, this);

        if (AmberDataHelper.getActiveBookingAmount() == 0) {
            Analytics.logEvent("VIEWING_MAP_NO_ACTIVE_BOOKINGS");
        }
    }

    /**
     * Shows the spinner and restarts loader 0, which discards the cached result and runs
     * loadInBackground again; mTimerRefresh calls this every REFRESH_TIME.
     */
    public void refreshScreen() {
        startAnimation();
        getSupportLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single refresh action tinted with the navigation-bar icon colour. Its id is
        // android.R.id.content, which onOptionsItemSelected matches to run the same refresh as
        // refreshScreen.
        Drawable refresh = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.new_ic_action_refresh, R.color.navbar_icons);
        menu.add(0, android.R.id.content, 0, R.string.mn_refresh)
                .setIcon(refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed;
        switch (item.getItemId()) {
            // The toolbar home button brings HomeActivity to the front instead of going back.
            case android.R.id.home:
                isProcessed = true;
                HomeActivity.showOnTop(this);
                break;

            case android.R.id.content:
                isProcessed = true;
                startAnimation();
                getSupportLoaderManager().restartLoader(0, null, this);
                break;

            default:
                isProcessed = super.onOptionsItemSelected(item);
                break;
        }
        return isProcessed;
    }

    //----------------------------------------------------------------------------------------------
    //
    //  IMPLEMENTATION OF ACTIVITY LIFECYCLE
    //
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        mGoogleApiClient.connect();
        // The refresh timer starts only when bookings are active. Posting it runs one refresh at
        // once, and the runnable then reschedules itself.
        if (AmberDataHelper.getActiveBookingAmount() > 0)
            mHandler.post(mTimerRefresh);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the periodic refresh so no loader restarts happen while the activity is hidden;
        // onPause does the same.
        mHandler.removeCallbacks(mTimerRefresh);

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disconnects location services and cancels the timer; onResume reconnects and reposts it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mHandler.removeCallbacks(mTimerRefresh);
        }
    }

    /**
     * Delegates to CallHelper.callDriver; the view argument is not read.
     */
    public void callDriver(View view) {
        new CallHelper(this).callDriver();
    }

    //----------------------------------------------------------------------------------------------
    //
    //  IMPLEMENTATION OF LoaderManager.LoaderCallbacks
    //
    //----------------------------------------------------------------------------------------------
    @Override
    public Loader<List<DescriptionLocation>> onCreateLoader(int id, Bundle args) {
        // Each init or restart gets a new loader, so restartLoader always discards the previous
        // cached list.
        return new TaxiLocationLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<DescriptionLocation>> objectLoader, List<DescriptionLocation> locations) {
        Log.d(LOG_CAT, "onLoadFinished");
        // Stops the spinner started by startAnimation, whatever the outcome of the load.
        stopAnimation();

        // Both lists are emptied together with mMap.clear(), which removes every marker including
        // the hidden default one, so no stale marker handles remain.
        mMarkersTaxi.clear();
        mMarkersPicUps.clear();

        mMap.clear();

        TaxiLocationLoader loader = (TaxiLocationLoader) objectLoader;

        // The loader keeps the last exception raised for any booking. One failing booking
        // therefore makes this branch show a dialog and draw no markers, even when other bookings
        // were located.
        if (loader.getException() != null) {

            // The class is compared exactly, so only ConnectException and EOFException count as
            // connection problems. Any other error, such as a number format failure while parsing
            // coordinates, shows the not-dispatched message.
            if (loader.getException().getClass().equals(ConnectException.class) ||
                    (loader.getException().getClass().equals(EOFException.class))) {

                showDialog(getString(R.string.connection_problem_title),
                        getString(R.string.connection_problem_message));

            } else {

                showDialog(getString(R.string.app_name),
                        getString(R.string.msg_taxi_not_dispatched_yet));

            }


        } else {
            // A non-empty list means at least one booking has both a vehicle and a pickup
            // position. That also guarantees showAllPins has points to build bounds from.
            if (locations.size() > 0) {

                // if there's more than booking . Select the next one (the closest one 'booked')
                for (DescriptionLocation location : locations) {
                    setTaxiLocation(location);
                    setPickUpLocation(location);
                }

                // Distance and due time are shown only for the first booking in cursor order; the
                // others get markers only.
                DescriptionLocation location = locations.get(0);
                changeDistance(location);

                showAllPins();

                isCarsDisplayed = true;

            } else {
                // An empty list with active bookings means no vehicle or pickup could be located
                // yet. Without active bookings there is nothing to track.
                if (AmberDataHelper.getActiveBookingAmount() > 0) {

                    isCarsDisplayed = true;
                    resetTaxiLocation();
                    showDialog(R.string.lb_waiting_for_dispatch,
                            R.string.msg_taxi_not_dispatched_yet);

                } else {

                    isCarsDisplayed = true;
                    resetTaxiLocation();

                    showDialog(R.string.msg_no_active_bookings,
                            R.string.msg_incorrect_contact_office);
                }
            }

            // Logged after every load where both flags hold, including each timed refresh.
            if (isMyLocationAvailable && isCarsDisplayed) {
                Analytics.logEvent("VIEWING_MAP_SUCCESS");
            }

        }
    }

    /**
     * Dialog built from literal strings with an OK button; the empty click listener leaves
     * dismissal to the dialog's default button handling.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TrackMyCarActivity.this);
        alertDialog.setTitle(title).setMessage(message).setCancelable(true);

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The alert of an earlier refresh is replaced, so the ten-second refreshes do not stack them.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = alertDialog.create();
        mDialog.show();
    }

    /**
     * Fits the camera around every taxi and pickup marker, with padding from the map_span_padding
     * dimension. LatLngBounds.Builder.build throws when nothing was included, so this is only
     * called after markers were added for a non-empty result.
     */
    private void showAllPins() {
        /* View all of the markers on the map */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Marker marker : mMarkersTaxi) {
            builder.include(marker.getPosition());
        }

        for(Marker marker : mMarkersPicUps) {
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();
        int padding = getResources().getDimensionPixelSize(R.dimen.map_span_padding);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }

    /**
     * Hides any remaining taxi markers and blanks the labels when the loader is discarded.
     */
    @Override
    public void onLoaderReset(Loader<List<DescriptionLocation>> objectLoader) {
        resetTaxiLocation();
    }

    /**
     * Background loader that turns active bookings into vehicle and pickup positions. It is
     * static, so it holds no reference to the activity beyond the context given to its superclass.
     * Besides the list, it keeps the last exception and the endpoint that raised it, which
     * onLoadFinished reads after delivery.
     */
    private static class TaxiLocationLoader extends AsyncTaskLoader<List<DescriptionLocation>> {
        private List<DescriptionLocation> mlocations;
        /**
         * Last failure of the current run. It is cleared at the start of loadInBackground and
         * overwritten by each later failing booking.
         */
        private Throwable mException;
        private String mUrlOfException;

        public TaxiLocationLoader(TrackMyCarActivity activity) {
            super(activity);
        }

        public Throwable getException() {
            return mException;
        }

        public String getExceptionUrl() {
            return mUrlOfException;
        }

        @Override
        public List<DescriptionLocation> loadInBackground() {
            Log.d(LOG_CAT, "background");
            // Errors from a previous run are cleared so they cannot leak into this result.
            mException = null;
            mUrlOfException = null;

            // Cursor of active bookings, closed in the finally block whether the loop completes or
            // fails.
            Cursor bookings = AmberDataHelper.getActiveBookings();
            mlocations = new ArrayList<DescriptionLocation>();

            // get the data
            try {
                // Column indexes are looked up once by name and reused for every row.
                int indxLatitude = bookings.getColumnIndex("pickupLatitude");
                int indxLongitude = bookings.getColumnIndex("pickupLongitude");

                int indxPickUpId = bookings.getColumnIndex("bookPickupId");
                int indexTeleAtlasId = bookings.getColumnIndex("teleAtlasId");
                int indexPostCodeTaxiCompanyId = bookings.getColumnIndex("bookPostCodeTaxiCompanyId");

                int indxReference = bookings.getColumnIndex("reference");
                int indxCustomerReference = bookings.getColumnIndex("bookCustomerReference");

                int indxAddress = bookings.getColumnIndex("address");
                int indxPostCode = bookings.getColumnIndex("postCode");

                // Each row yields one DescriptionLocation only when both the vehicle and the
                // pickup position are found. A continue inside this do-while still evaluates
                // moveToNext, so a skipped booking does not end the loop.
                if (bookings.moveToFirst()) {
                    do {
                        DescriptionLocation markersData = new DescriptionLocation();
                        try {
                            // The vehicle request is keyed by the booking reference, plus the
                            // company id and device uuid added by prepareParamsForVehicleRequest.
                            JSONObject response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
                                    "private/mobileapp/locatevehicle",
                                    prepareParamsForVehicleRequest(bookings.getString(indxReference)));
                            if (APIURL.isResponseSuccessful(response)) {
                                double latitudeTaxi;
                                double longitudeTaxi;

                                String strLatitude = response.optString("latitude");
                                String strLongitude = response.optString("longitude");

                                // Both coordinates must be integer strings. A missing value gives
                                // an empty string from optString and makes parseInt throw, which
                                // the catch below records before skipping the booking.
                                latitudeTaxi = Integer.parseInt(strLatitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                longitudeTaxi = Integer.parseInt(strLongitude) / MOBITEXI_LAT_LNG_TRANSFORM;

                                markersData.vehicleLocation = new LatLng(latitudeTaxi, longitudeTaxi);
                                markersData.vehicleTitle = String.format(
                                        getContext().getString(R.string.msg_yout_taxi_ref_title),
                                        bookings.getString(indxCustomerReference));
                            } else {
                                // An unsuccessful response means no vehicle position for this
                                // booking, so it is skipped without recording an error.
                                continue;
                            }

                        } catch (Exception e) {
                            // The error is kept, replacing any earlier one, and the loop moves on
                            // to the next booking.
                            mException = e;
                            mUrlOfException = "private/mobileapp/locatevehicle";
                            continue;
                        }

                        // A pickup id of "0" means the pickup coordinates are already on the
                        // booking row; they are parsed as they stand, without the divisor and
                        // without a server request.
                        if (( bookings.getString(indxPickUpId).equals("0"))) {
                            markersData.pickUpLocation = new LatLng(
                                    Double.parseDouble(bookings.getString(indxLatitude)),
                                    Double.parseDouble(bookings.getString(indxLongitude))
                            );
                            markersData.pickUpTitle = bookings.getString(indxAddress)
                                    + ", " + bookings.getString(indxPostCode);

                        } else {

                            try {
                                // Otherwise the pickup position is requested using the
                                // bookPickupId, teleAtlasId and bookPostCodeTaxiCompanyId columns,
                                // plus the device uuid.
                                JSONObject response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
                                        "private/mobileapp/pickupcoordinates",
                                        prepareParamsForPickupCoordinatesRequest(
                                                bookings.getLong(indxPickUpId),
                                                bookings.getLong(indexTeleAtlasId),
                                                bookings.getLong(indexPostCodeTaxiCompanyId)
                                        ));

                                if (APIURL.isResponseSuccessful(response)) {
                                    Double pickupLat;
                                    Double pickupLng;

                                    // A present, non-empty latitude is parsed as a double and
                                    // divided like the vehicle coordinates. When it is null or
                                    // empty, the response must carry easting and northing instead,
                                    // and getDouble throws if they are absent.
                                    if (!response.isNull("latitude")
                                            && !TextUtils.isEmpty(response.optString("latitude"))) {

                                        String strLatitude = response.optString("latitude");
                                        String strLongitude = response.optString("longitude");

                                        pickupLat = Double.parseDouble(strLatitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                        pickupLng = Double.parseDouble(strLongitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                    } else {
                                        // pickup given as OS grid reference
                                        uk.me.jstott.jcoord.LatLng latLng = new OSRef(response.getDouble("easting"),
                                                response.getDouble("northing")).toLatLng();

                                        // OSRef from the jcoord library converts the easting and
                                        // northing to latitude and longitude, which are used
                                        // without the divisor.
                                        pickupLat = latLng.getLat();
                                        pickupLng = latLng.getLng();
                                    }

                                    markersData.pickUpLocation = new LatLng(pickupLat, pickupLng);
                                    markersData.pickUpTitle = bookings.getString(indxAddress)
                                            + ", " + bookings.getString(indxPostCode);
                                } else {
                                    // Logged for each booking whose pickup could not be resolved.
                                    // The booking is skipped, and the vehicle position found for
                                    // it is dropped.
                                    Analytics.logEvent("VIEWING_MAP_NOT_DISPATCHED");
                                    continue;
                                }


                            } catch (Exception e) {
                                // As with the vehicle request, the failure is kept and the next
                                // booking is tried.
                                mUrlOfException = "private/mobileapp/pickupcoordinates";
                                mException = e;
                                e.printStackTrace();
                                continue;
                            }
                        }
                        mlocations.add(markersData);
                    } while (bookings.moveToNext());
                }
            } catch (Throwable e) {
                // Reached only for failures outside the per-booking handlers; the rows collected
                // before the failure are still returned.
                mException = e;
                Analytics.logEvent("VIEWING_MAP_ERROR");
                e.printStackTrace();
                Log.e(LOG_CAT, "Not received server data", e);
            } finally {
                bookings.close();
            }

            // Always returns a list, possibly empty; onLoadFinished tells a failure from an empty
            // result through getException.
            return mlocations;
        }

        private HashMap<String, String> prepareParamsForPickupCoordinatesRequest(long bookPickUpId,
                                                                                 long teleAtlasId, long bookPostCodeTaxiCompanyId) {
            // Starts from the pickup parameters built by LocationDetails and adds the device uuid.
            HashMap<String, String> params = LocationDetails.prepareCommonParams(
                    bookPickUpId, teleAtlasId, bookPostCodeTaxiCompanyId);
            params.put("uuid", AmberApp.getSettings().obtainUuid());

            return params;
        }

        private HashMap<String, String> prepareParamsForVehicleRequest(String reference) {
            HashMap<String, String> vehicleParams = new HashMap<String, String>();
            vehicleParams.put("reference", reference);
            vehicleParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            vehicleParams.put("uuid", AmberApp.getSettings().obtainUuid());

            return vehicleParams;
        }

        /**
         * A reset loader drops the result. A started loader caches it and hands it to the
         * callbacks; a stopped one delivers nothing now, and onStartLoading redelivers the cached
         * list later.
         */
        @Override
        public void deliverResult(List<DescriptionLocation> data) {
            if (isReset()) {

                return;
            }

            if (isStarted()) {

                mlocations = data;
                super.deliverResult(mlocations);
            }
        }

        /**
         * Redelivers any cached list at once, then starts a background load only if content
         * changed or nothing has been loaded yet.
         */
        @Override
        protected void onStartLoading() {
            Log.d(LOG_CAT, "onStart");

            if (mlocations != null) {
                deliverResult(mlocations);
            }

            if (takeContentChanged() || mlocations == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            Log.d(LOG_CAT, "onStop");

            // Cancels the background load that is running when the loader stops.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Stops loading first and then drops the cache, so the next start triggers a new load.
            onStopLoading();

            mlocations = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    //  IMPLEMENTATION OF LocationListener
    //
    //----------------------------------------------------------------------------------------------
    @Override
    public void onLocationChanged(Location location) {

        // Only the first fix can log success; later fixes just replace the stored location.
        mMyLocation = location;

        if (!isMyLocationAvailable) {

            isMyLocationAvailable = true;

            if (isCarsDisplayed) {
                Analytics.logEvent("VIEWING_MAP_SUCCESS");
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  IMPLEMENTATION OF GoogleApiClient.ConnectionCallbacks
    //
    //----------------------------------------------------------------------------------------------
    @Override
    public void onConnected(Bundle bundle) {
        // Reads the last known fix once connected. A null result is logged as an error and leaves
        // isMyLocationAvailable unchanged.
        mMyLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mMyLocation == null) {

            Analytics.logEvent("VIEWING_MAP_ERROR");

        } else {

            isMyLocationAvailable = true;

            if (isCarsDisplayed) {
                Analytics.logEvent("VIEWING_MAP_SUCCESS");
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  IMPLEMENTATION OF GoogleApiClient.OnConnectionFailedListener
    //
    //----------------------------------------------------------------------------------------------
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asks the client to reconnect after a suspension; onConnected then reads the location again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    /**
     * Builds a client with only the location services API, reporting to this activity's callbacks;
     * it connects only when onStart or onResume calls connect.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Adds a taxi icon at the vehicle position and records it in mMarkersTaxi so showAllPins and
     * resetTaxiLocation can reach it.
     */
    private void setTaxiLocation(DescriptionLocation location) {

        Marker markerTaxi = mMap.addMarker(
                new MarkerOptions()
                        .position(location.vehicleLocation)
                        .visible(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi))
        );

        markerTaxi.setVisible(true);

        markerTaxi.setTitle(location.vehicleTitle);

        mMarkersTaxi.add(markerTaxi);
    }

    /**
     * Works like setTaxiLocation for the pickup pin, recorded in mMarkersPicUps.
     */
    private void setPickUpLocation(DescriptionLocation location) {

        Marker markerPickUp = mMap.addMarker(
                new MarkerOptions()
                        .position(location.pickUpLocation)
                        .visible(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_pin))
        );

        markerPickUp.setVisible(true);
        markerPickUp.setTitle(location.pickUpTitle);

        mMarkersPicUps.add(markerPickUp);
    }

    /**
     * Computes the straight-line distance between taxi and pickup through
     * android.location.Location, converts it to miles and shows it with the derived time. The
     * provider name is only a label required by the constructor. Beyond 500 miles the labels are
     * reset to dashes. For 1609 m the result is about 0.9998 miles, shown as 1.0 with a due time
     * of 06.
     */
    private void changeDistance(DescriptionLocation bookingLocation) {
        Location taxiLocation = new Location("reverseGeocoded");
        taxiLocation.setLatitude(bookingLocation.vehicleLocation.latitude);
        taxiLocation.setLongitude(bookingLocation.vehicleLocation.longitude);


        Location pickUpLocation = new Location("reverseGeocoded");
        pickUpLocation.setLatitude(bookingLocation.pickUpLocation.latitude);
        pickUpLocation.setLongitude(bookingLocation.pickUpLocation.longitude);

        // this is the straight distance, in meters
        double distance = pickUpLocation.distanceTo(taxiLocation);
        distance = metersToMiles(distance);

        if (distance > 500) {
            resetDistanceAndTime();
        } else {
            setDistanceAndTime(distance);
        }
    }

    /**
     * Hides every recorded taxi marker without removing it, and blanks the distance and time
     * labels.
     */
    private void resetTaxiLocation() {
        for (Marker markerTaxi : mMarkersTaxi) {
            markerTaxi.setVisible(false);
        }

        resetDistanceAndTime();
    }

    /**
     * Hides the unit labels and shows a dash in place of each value.
     */
    private void resetDistanceAndTime () {
        showLabels(false);
        mTvDistance.setText("-");
        mTvTime.setText("-");
    }

    /**
     * Derives minutes from the same mile value, so both labels always describe the same booking.
     */
    private void setDistanceAndTime(double distance) {
        double time = convertMilesToTime(distance);
        showLabels(true);
        setDistanceValue(distance);
        setDueValue(time);
    }

    /**
     * Switches anc_lbl1 and anc_lbl2 between visible and gone, so they take no layout space while
     * the values are dashes.
     */
    private void showLabels(boolean visible) {
        if (visible) {
            findViewById(R.id.anc_lbl1).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_lbl2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.anc_lbl1).setVisibility(View.GONE);
            findViewById(R.id.anc_lbl2).setVisibility(View.GONE);
        }
    }

    /**
     * Same dialog as the String overload, but taking string resource ids.
     */
    private void showDialog(int title, int message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TrackMyCarActivity.this);
        alertDialog.setTitle(title).setMessage(message).setCancelable(true);

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The alert of an earlier refresh is replaced, so the ten-second refreshes do not stack them.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = alertDialog.create();
        mDialog.show();
    }

    /**
     * Refreshes and then reposts itself every REFRESH_TIME; it stops only when onPause or onStop
     * removes it from mHandler.
     */
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {
            refreshScreen();
            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    /**
     * Shows the indeterminate spinner requested in onCreate; stopAnimation in onLoadFinished hides
     * it.
     */
    private void startAnimation() {
        setSupportProgress(Window.PROGRESS_END);

        setSupportProgressBarIndeterminateVisibility(true);
    }

    private void stopAnimation() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Jumps to the position without animation, then animates only the zoom to DEFAULT_ZOOM.
     */
    private void animateMapToPosition(LatLng position) {
        mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
    }

    /**
     * Takes the map from the layout's map fragment, turns on the device-location layer and hides
     * the zoom buttons. The hidden taxi marker at DEFAULT_POSITION keeps mMarkersTaxi non-empty
     * before the first load, and the camera starts there.
     */
    private void initMap() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));
        mMap = mapFragment.getMap();

        mMap.setMyLocationEnabled(true);

        mMap.getUiSettings().setZoomControlsEnabled(false);

        Marker defaultMarkerTaxi = mMap.addMarker(
                new MarkerOptions()
                        .position(DEFAULT_POSITION)
                        .visible(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi))
        );

        mMarkersTaxi.add(defaultMarkerTaxi);

        animateMapToPosition(DEFAULT_POSITION);
    }

    /**
     * Runs the default back handling, then brings HomeActivity to the front.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        HomeActivity.showOnTop(this);
    }
}
