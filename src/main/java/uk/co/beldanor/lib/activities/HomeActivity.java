/*
 * Home screen listing saved pickup places and an estimated wait time. When Play Services are
 * present, it first backfills coordinates for saved places that have none, running one
 * UpdateLocationTask per row behind a progress dialog, and then connects a location client.
 * onConnected orders the list by distance from the last known fix and starts a repeating zone-info
 * request whose result drives the wait-time wheel. Without Play Services or a fix, the wheel bar
 * is hidden and the list is ordered by use count. Tapping a row starts booking; long-pressing rows
 * selects them for deletion through an action mode.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;
import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;

public class HomeActivity extends AmberListActivity implements AdapterView.OnItemLongClickListener, 
																AdapterView.OnItemClickListener,
																GoogleApiClient.ConnectionCallbacks, 
																GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Divisor for the latitude and longitude strings in the pickup-coordinates response; for
	 * example, 185400000 divided by it gives 51.5.
	 */
	private static final double MOBITEXI_LAT_LNG_TRANSFORM = 3600000;
	
	/**
	 * Milliseconds between zone-info refreshes, so one request a minute while the chain runs.
	 */
	private static final long REFRESH_TIME = 60000;
	private static final int MESSAGE_LIST_LOADER_ID = 1235;
	private RelativeLayout lyAnc;

	private Context context;
	private Cursor mCursor;
	private ProgressWheel mTimer;
	private ProgressDialog barProgressDialog;

	private Location location;
	private LocationCursorAdapter mAdapter;
	/**
	 * Row ids picked by long press; the adapter gets the same set, and the action mode reads and
	 * clears it.
	 */
	private Set<Long> mSelected = new HashSet<Long>();
	private Handler mHandler = new Handler();
	private ListView mListView;
	private TextView lyWait;
	/**
	 * The live selection action mode, or null when none is shown; onDestroyActionMode resets it.
	 */
	ActionMode mMode;

	protected GoogleApiClient mGoogleApiClient;
	protected Location mLastLocation;

	private ZoneInfo mZoneInfo;
	private LocationDetails mLocationDetails;

	private AsyncTask<HashMap<String, String>, String, JSONObject> mZoneInfoTask;
	private Handler mHandlerTimer = new Handler();
	/**
	 * Number of UpdateLocationTask runs still outstanding; each finished task lowers it, and the
	 * one that reaches zero closes the dialog and builds the list.
	 */
	private int timesToBeCompleted = 0;
	/**
	 * Counts the wheel label down 99, 98 … 1 and then wraps back to 99. Each step advances the
	 * wheel and re-posts itself every 10 ms on mHandler until stopTimerAnimation removes it.
	 */
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			
			if(sMinCounter <= 0){
				sMinCounter = 99;
			}
			
			int countdown = sMinCounter--;
			mTimer.setText(String.valueOf(countdown));
			mTimer.incrementProgress();
			// Repeats this runnable code block again every 10 ms
			mHandler.postDelayed(this, 10);
		}
	};

	/**
	 * Static, so the countdown position carries over to a new instance of the screen.
	 */
	private static int sMinCounter = 99;
	
	/**
	 * Only builds the client; onStart connects it, and onStop and onPause disconnect it.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	public static void show(Activity previousActivity) {
		previousActivity.startActivity(new Intent(previousActivity, HomeActivity.class));
		previousActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	/**
	 * With CLEAR_TOP, activities above an existing HomeActivity in the task are cleared.
	 */
	public static void showOnTop(Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.actv_home);
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		new DrawerHelper(this, getSupportActionBar(), actionBar).setTitle(R.string.navigation_title);

		mTimer = (ProgressWheel) findViewById(R.id.timer_average_wait);

		context = getApplicationContext();

		mListView = getListView();

		lyAnc = (RelativeLayout) findViewById(R.id.ly_picker_bar);
		lyWait = (TextView) findViewById(R.id.ly_wait);
		barProgressDialog = new ProgressDialog(this);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.beating);
		mTimer.startAnimation(anim);
		// With Play Services, the list is built after the coordinate backfill and again once the
		// client connects. Without them there is no fix, so the wheel is hidden and the list is
		// built by use count at once.
		boolean play = DevUtils.checkPlayServices(context, this);
		if(play){
			updateLocations();
			buildGoogleApiClient();	
		}else{
			taxiASAP();
			initListView();
		}

		new MarketService(this).level(MarketService.REVISION).checkVersion();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The client is null when Play Services were missing, so no connection is tried.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	private void taxiASAP(){
		// Clearing mZoneInfo lets the next onConnected with a fix restart the refresh chain.
		mZoneInfo = null;
		lyAnc.setVisibility(View.GONE);
		lyWait.setVisibility(View.VISIBLE);
	}

	private void startTimerAnimation(){
		lyAnc.setVisibility(View.VISIBLE);
		lyWait.setVisibility(View.GONE);

		// Starts the 10 ms countdown loop that runs while a zone request is in flight.
		mHandler.post(updateTimeTask);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.beating);

		if(anim != null){
			mTimer.startAnimation(anim);
		}
	}

	private void stopTimerAnimation(boolean pause){
		// Removes the queued countdown step, freezing the wheel label at its last number.
		mHandler.removeCallbacks(updateTimeTask);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
				mGoogleApiClient);
		if (mLastLocation != null) {
			location = mLastLocation;
			mLocationDetails = new LocationDetails();
			mLocationDetails.latitude = location.getLatitude();
			mLocationDetails.longitude = location.getLongitude();
			// A zone request starts only if no zone info is held yet. mTimerRefresh re-posts itself
			// on mHandlerTimer every REFRESH_TIME; a pending run is removed first, so later connects
			// do not stack more chains.
			if(mZoneInfo == null){
				mHandlerTimer.removeCallbacks(mTimerRefresh);
				mHandlerTimer.post(mTimerRefresh);
			}
		}else{
			taxiASAP();
		}
		initListView();
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnects at once; the client keeps the same callbacks.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}


	@Override
	protected void onRestart() {
		super.onRestart();

		// A restarted screen gets a fresh client, which onStart then connects, since onStart
		// follows onRestart.
		boolean play = DevUtils.checkPlayServices(context, this);
		if(play){
			buildGoogleApiClient();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		// Only the countdown loop is stopped here; the refresh chain is removed in onDestroy.
		stopTimerAnimation(true);
	}

	private void finishAnimation(){
		// Pads one-digit waits to two characters, so 7 shows as "07" and 12 as "12", then fills
		// the wheel to 360.
		if(mZoneInfo.waitTime < 10){
			mTimer.setText("0" + String.valueOf(mZoneInfo.waitTime));
		}else{
			mTimer.setText(String.valueOf(mZoneInfo.waitTime));
		}
		mTimer.setProgress(360);
		stopTimerAnimation(false);
	}


	@Override
	protected void onDestroy() {
		GCMRegistrar.onDestroy(this.getApplicationContext());
		mTimer.setText("0");
		mTimer.setProgress(0);
		// Ends the refresh chain so no zone request is posted after the screen is gone.
		mHandlerTimer.removeCallbacks(mTimerRefresh);
		super.onDestroy();
	}

	private void initListView() {
		// Only the first build opens the search for an empty list; a rebuild on reconnect does not.
		boolean first = mCursor == null;
		// Orders rows by the sum of the absolute latitude and longitude differences from the fix.
		// At 51.5, -0.1, a row at 51.6, -0.2 scores 0.2 and comes before one scoring 0.5.
		if (location != null) {
			mCursor = DataBaseHelper.getDB().query(
							"location", 
							null, null, null, null, null,
							"ABS(" + location.getLatitude() + "- latitude) + ABS(" + location.getLongitude() + "-longitude) ASC");
		} else {
			// Without a fix, the most used places come first.
			mCursor = DataBaseHelper.getDB().query("location", null, null, null, null, null, "count DESC");
		}

		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		
		// No adapter is set for an empty result; the cursor is still handed to the activity to
		// manage.
		if(mCursor.getCount() == 0){
			if (first) {
				goStartBooking(false);
			}
			startManagingCursor(mCursor);
		}else{
			mAdapter = new LocationCursorAdapter(this, mCursor, true, mSelected);

			mListView.setAdapter(mAdapter); // created in ListActivity
			// startManagingCursor lets the activity deactivate and requery the cursor along with
			// its own lifecycle.
			startManagingCursor(mCursor);
		}
	}

	public void startBooking(View button){
		goStartBooking(true);
	}
	
	public void goStartBooking(boolean favs){
		// Favourites are never requested when there are no saved rows, whatever favs says.
		boolean showFavourites = mCursor.getCount() == 0 ? false : favs;
		Intent intent = new Intent(this, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("favs", showFavourites);
		startActivity(intent);
		overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

		// Toggles the row's id in mSelected and paints its background to match.
		if (mSelected.contains(id)) {
			view.setBackgroundResource(R.drawable.bg_list_item);
			mSelected.remove(id);
		} else {
			mSelected.add(id);
			view.setBackgroundResource(R.drawable.lv_item_selected);
		}
		
		// An emptied selection ends the action mode. Otherwise the first pick starts it, and later
		// picks invalidate it so onPrepareActionMode retitles it with the new count.
		if(mSelected.size() == 0){
			mMode.finish();
		}else{
			if (mMode != null) {
				mMode.invalidate();
			} else {
				mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
			}
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id keys the stored place, which then goes down the same booking path as a search
		// result.
		bookFrom(this, AmberDataHelper.getPlaceFromDatabase(id));
	}

	/** Opens the booking steps for the chosen pickup; SearchActivity's results go the same way. */
	static void bookFrom(Activity activity, LocationDetails bookingDetails) {
        // The string resource decides the flow: "true", in any case, sends the user through house
        // number or destination first; any other value goes straight to BookingActivity.
        boolean isMultipleSteps = Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination));
        if(isMultipleSteps){
        	// Places flagged houseRequired ask for a house number before the destination step.
        	if(bookingDetails.houseRequired){
    			HouseNumberActivity.show(activity, bookingDetails);
    		}else{
    			DestinationActivity.show(activity, bookingDetails, true);
    		}
        }else{
        	BookingActivity.show(activity, bookingDetails);
        }
	}


	private void updateLocations(){
		Cursor oldLocations = AmberDataHelper.getOldLocations();
		// The count covers every old row, and getOldLocations returns only rows whose coordinates
		// are both 0, so each counted row starts a task.
		timesToBeCompleted = oldLocations.getCount();

		// With nothing to update, the list is built at once; otherwise it waits for the last task.
		if(timesToBeCompleted == 0){
			initListView();
		}else{
			this.barProgressDialog.setTitle("Updating your favourites ...");
			this.barProgressDialog.setMessage("Please wait ...");
			this.barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.barProgressDialog.setProgress(0);
			// The dialog max equals the task count, and each finished task adds one to the
			// progress.
			this.barProgressDialog.setMax(timesToBeCompleted);
			this.barProgressDialog.show();

			while (oldLocations.moveToNext()) {
				double latitude =  oldLocations.getDouble(oldLocations.getColumnIndex("latitude"));
				double longitude =  oldLocations.getDouble(oldLocations.getColumnIndex("longitude"));

				if(latitude == 0 && longitude == 0){
					long bookPickupId =  oldLocations.getLong(oldLocations.getColumnIndex("bookPickupId"));
					long teleAtlasId =  oldLocations.getLong(oldLocations.getColumnIndex("teleAtlasId"));
					long bookPostCodeTaxiCompanyId =  oldLocations.getLong(oldLocations.getColumnIndex("bookPostCodeTaxiCompanyId"));
					int pickupId =  oldLocations.getInt(oldLocations.getColumnIndex("_id"));

					UpdateLocationTask ul = new UpdateLocationTask();
					ul.pickupId = pickupId;
					// The argument order must match doInBackground: bookPickupId, teleAtlasId,
					// then bookPostCodeTaxiCompanyId.
					ul.execute(bookPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
				}
			}
		}
		// Each task already holds its ids as arguments, so the cursor is closed before the tasks
		// finish.
		oldLocations.close();
	}


	private class ZoneInfoLoadTask extends AsyncTask<HashMap<String, String>, String, JSONObject>{
		private boolean isNetworkAvailable = false;
		
		@Override
		protected void onPreExecute() {
			// When offline, a toast is shown and doInBackground skips the request, so
			// onPostExecute gets null and falls back to the ASAP view.
			if(!ServerFacade.isOnline(HomeActivity.this)) { 
				isNetworkAvailable = false;
				Toast.makeText(HomeActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
			}else{
				isNetworkAvailable = true;
				// The countdown runs until onPostExecute stops it.
				startTimerAnimation();
			}
		}
		
		@Override
		protected JSONObject doInBackground(final HashMap<String, String>... params) {
			JSONObject result = null;
			if(isNetworkAvailable){
				try {
					// Network, HTTP and JSON failures are only printed, leaving a null result.
					result = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/zoneinfov1", params[0]);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			boolean asap = false;

			stopTimerAnimation(false);

			// A result counts only if the task wasn't cancelled and success is non-zero. A missing
			// waitTime, or one not above zero, switches to the ASAP view; for example, success 1
			// with waitTime 8 shows "08" on a full wheel.
			if (!isCancelled() && result != null && result.optInt("success") != 0) {
				mZoneInfo = new ZoneInfo();
				if(result.has("waitTime")){
					mZoneInfo.setWaitTime(result.optInt("waitTime"));
				}else{
					asap = true;
				}

				// fullyBookedTimes is read on every successful response, even one without a wait
				// time.
				mZoneInfo.setFBIntervals(result.optString("fullyBookedTimes"));

				if(mZoneInfo.waitTime > 0){
					finishAnimation();
				}else{
					asap = true;
				}
				if(asap){
					taxiASAP();
				}
			}else{
				taxiASAP();
			}
		}
	};

	private HashMap<String, String> prepareParamsForPickupCoordinatesRequest(final long bookPickUpId, final long teleAtlasId, final long bookPostCodeTaxiCompanyId) {
		final HashMap<String, String> pickupParams = LocationDetails.prepareCommonParams(bookPickUpId, teleAtlasId, bookPostCodeTaxiCompanyId);
		// The pickup-coordinates request carries the common pickup params plus the device uuid
		// from settings.
		pickupParams.put("uuid", AmberApp.getSettings().obtainUuid());
		return pickupParams;
	}

	private class UpdateLocationTask extends AsyncTask<Long, String, JSONObject>{
		private boolean isNetworkAvailable = false;
		private int pickupId;
		
		protected void onPreExecute() {
			if(!ServerFacade.isOnline(HomeActivity.this)) { 
				isNetworkAvailable = false;
				Toast.makeText(HomeActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
			}else{
				isNetworkAvailable = true;
			}
		}
		
		@Override
		protected JSONObject doInBackground(Long... params) {
			JSONObject pickupCoordinatesJsonObj = null;
			if(isNetworkAvailable){
				try {
					pickupCoordinatesJsonObj = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/pickupcoordinates", HomeActivity.this.prepareParamsForPickupCoordinatesRequest(params[0].longValue(), params[1].longValue(), params[2].longValue()));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return pickupCoordinatesJsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Prefers the latitude and longitude strings, scaled by MOBITEXI_LAT_LNG_TRANSFORM.
			// When latitude is null or empty, it converts the easting and northing grid reference
			// to latitude and longitude with jcoord's OSRef.
			if (APIURL.isResponseSuccessful(result)) {
				try {
					
					Double pickUpLatitude;
					Double pickUpLongitude;
					
					if (!result.isNull("latitude") && !TextUtils.isEmpty(result.optString("latitude"))) {
						String strLatitude = result.optString("latitude");
						String strLongitude = result.optString("longitude");
						pickUpLatitude = Double.parseDouble(strLatitude) / MOBITEXI_LAT_LNG_TRANSFORM;
						pickUpLongitude = Double.parseDouble(strLongitude) / MOBITEXI_LAT_LNG_TRANSFORM;
					} else {
						OSRef siteref = new OSRef(result.getDouble("easting"), result.getDouble("northing"));
						LatLng latlng = siteref.toLatLng();
						pickUpLatitude = latlng.getLat();
						pickUpLongitude = latlng.getLng();
					}
					
					AmberDataHelper.updateLocationCoordinates(pickupId, pickUpLatitude, pickUpLongitude);
					
				} catch (final Exception e) {
					// A parse or conversion error is shown as a toast, and the row keeps its old
					// coordinates.
					Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			// Progress and the counter advance on every outcome, failure or offline included, so
			// the last task to finish closes the dialog.
			barProgressDialog.setProgress(barProgressDialog.getProgress()+1);

			timesToBeCompleted--;

			if(timesToBeCompleted == 0){
				barProgressDialog.dismiss();
				initListView();
			}
		}
	}

	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The Delete item is matched by its title in onActionItemClicked, so the two strings
			// must stay equal.
			menu.add("Delete").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(mSelected.size() + " Selected");
			// The title is updated here; false reports that the menu itself didn't change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getTitle().equals("Delete")) {
				for (Long locationId : mSelected) {
					AmberDataHelper.deleteLocationFromDataBase(locationId);
				}

				String s = "";
				// Plural suffix for the message: 1 row gives "", 3 rows give "s".
				if(mSelected.size() > 1){
					s = "s";
				}

				Toast.makeText(HomeActivity.this, String.format(getString(R.string.msg_deleted_location), mSelected.size(), s), Toast.LENGTH_SHORT).show();

				// Requery refreshes the list from the database after the deletions.
				mCursor.requery();
			} else {
				Toast.makeText(HomeActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
			}

			// Finishing runs onDestroyActionMode, which clears the selection.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSelected.clear();
			// Redraws the rows so the adapter, which shares mSelected, drops the selected
			// backgrounds.
			mListView.invalidateViews();
			mMode = null;
		}
	}

	private void showDialog(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message).setCancelable(true);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK opens the system location settings; Cancel just dismisses.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	private Runnable mTimerRefresh = new Runnable() {
		public void run() {
			// Each run starts a fresh zone request from mLocationDetails, which onConnected sets
			// before posting this, then schedules the next run REFRESH_TIME later.
			mZoneInfoTask = new ZoneInfoLoadTask();
			mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParamsLocation());
			mHandlerTimer.postDelayed(this, REFRESH_TIME);
		}
	};

}
