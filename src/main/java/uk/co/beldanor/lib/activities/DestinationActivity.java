/*
 * Lets the user choose a trip destination for a pickup passed in the launching intent, then
 * fetches a fare quote for it. The list first shows stored locations from the local database other
 * than the pickup, and is re-queried by distance once the Google location client connects with a
 * last known fix. Pressing Enter in the search field posts the text to the server, and the
 * returned addresses replace the list. Tapping any row cancels the running task and starts a quote
 * request. moveToBooking then either opens the booking screen or returns the prices to the caller.
 * The search and quote tasks share mTask, the progress dialog pd and the isNetworkAvailable flag,
 * and starting a new search or quote cancels the one before.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.LocationComparator;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

/**
 * Implements the Google API client callbacks so that a successful connection can read the last
 * location and rebuild the list in that order.
 */
public class DestinationActivity extends AmberListActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private LocationCursorAdapter mAdapter;
	private SearchEditText mSearchField;
	/**
	 * Holds whichever SearchTask or FareTask was started last, so a new search, a row tap or
	 * clearing the field can cancel it.
	 */
	private AsyncTask<HashMap<String, String>, Void, String> mTask;
	/**
	 * Shared by both tasks: onPreExecute shows it only when online, and onPostExecute dismisses it
	 * in every case.
	 */
	private ProgressDialog pd;
	/**
	 * Last known device fix, null until onConnected receives one; it decides both the database
	 * ordering and the sorting of search results.
	 */
	private Location location;
	protected GoogleApiClient mGoogleApiClient;
	protected Location mLastLocation;
	/**
	 * Results of the latest successful search, null before the first one; deleteSearchResults
	 * empties it.
	 */
	private ArrayList<LocationDetails> locations;
	/**
	 * Passed to LocationCursorAdapter; nothing in this class adds to it.
	 */
	private Set<Long> mSelected = new HashSet<Long>();
	private ListView mListView;
	private Cursor mCursor;
	private LocationDetails mLocationDetails;
	private Context context;
	private LocationDetails pickupLocation;
	private LocationDetails destinationLocation;
	/**
	 * Written in onPreExecute on the UI thread and read in doInBackground, which returns null at
	 * once when it is false; an HttpException also sets it to false.
	 */
	private Boolean isNetworkAvailable = false;
	/**
	 * Chooses between opening BookingActivity and returning a result, and whether back runs the
	 * exit animations.
	 */
	private boolean fromHouse = false;

	/**
	 * The pickup travels as the parcelable extra "pickupLocation", which onCreate requires,
	 * because initListView and initAnimations read its fields.
	 */
	public static void show(Activity pActivity, LocationDetails pData, boolean fromHouse)
	{
		Intent intent = new Intent(pActivity, DestinationActivity.class);
		intent.putExtra("pickupLocation", pData);
		intent.putExtra("fromHouse", fromHouse);
		pActivity.startActivity(intent);
		pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Paired with connect in onStart; disconnects only when a connection is actually up.
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Connecting is asynchronous; onConnected later reads the location and rebuilds the list.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{

	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// Reconnects after a suspension so that onConnected can run again and refresh the
		// ordering.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Builds a fresh client before onStart runs again, and onStart then connects that new
		// client.
		if (DevUtils.checkPlayServices(context, this))
		{
			buildGoogleApiClient();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
	}

	protected synchronized void buildGoogleApiClient()
	{
		// Registers this activity for both connected and failed callbacks and requests only the
		// location services API.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_destination);
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);
		((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_destination);
		Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Application context, used for drawable tinting and the Play Services check.
		context = getApplicationContext();
		mListView = getListView();
		((TextView) findViewById(R.id.noFavourites)).setText(Html.fromHtml("You currently have <b>no favourites</b>"));
		// Both extras come from show; fromHouse defaults to false when absent.
		pickupLocation = getIntent().getParcelableExtra("pickupLocation");
		fromHouse = getIntent().getBooleanExtra("fromHouse", false);
		mSearchField = (SearchEditText) findViewById(R.id.etxt_searchField);
		pd = new ProgressDialog(this);
		Drawable img = UiUtils.getTintedDrawable(context, getResources(), R.drawable.new_ic_search_small, R.color.orange);
		img.setBounds(0, 0, 60, 60);
		mSearchField.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

		mSearchField.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The cross icon on the right appears only while there is text, and that right
				// drawable is the one the click listener treats as "clear".
				if (TextUtils.isEmpty(s))
				{
					Drawable img = UiUtils.getTintedDrawable(context, getResources(), R.drawable.new_ic_search_small, R.color.orange);
					img.setBounds(0, 0, 60, 60);
					mSearchField.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				}
				else
				{
					Drawable img = UiUtils.getTintedDrawable(context, getResources(), R.drawable.new_ic_search_small, R.color.orange);
					img.setBounds(0, 0, 60, 60);
					Drawable crossIcon = UiUtils.getTintedDrawable(context, getResources(), R.drawable.ic_cross, R.color.orange);
					mSearchField.setCompoundDrawablesWithIntrinsicBounds(img, null, crossIcon, null);
				}
			}
		});

		mSearchField.setDrawableClickListener(new SearchEditText.DrawableClickListener()
		{

			@Override
			public void onClick(SearchEditText.DrawableClickListener.DrawablePosition target)
			{
				// Only a tap on the right-hand cross acts; taps on the left search icon are
				// ignored.
				switch (target)
				{
					case RIGHT:
						// Clear the text field
						deleteSearchResults();
						// After clearing, the keyboard is reopened so the user can type a new
						// search straight away.
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mSearchField, 0);
						break;

					default:
						break;
				}

			}

		});

		mSearchField.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					startSearchTask();
				}
				return false;
			}
		});

		// The client is built only when the Play Services check passes.
		if (DevUtils.checkPlayServices(context, this))
		{
			buildGoogleApiClient();
		}
		// Runs before any location is known, so the first list is ordered by count; onConnected
		// calls initListView again once a fix exists.
		initListView();
		initAnimations();
	}

	private void initAnimations()
	{
		// Two instances are loaded from one resource so the search field and the example label
		// each run their own animation.
		Animation expandFromZero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
		Animation expandFromZeroEg = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
		Animation expandOnlyX = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_only_x);

		Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up5);

		slideUp.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

				// mCursor is set by initListView before this animation starts; the separators
				// appear only when the stored list has rows.
				if (mCursor.getCount() > 0)
				{
					findViewById(R.id.separator).setVisibility(View.VISIBLE);
					findViewById(R.id.separator2).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		expandFromZero.setDuration(200);
		expandOnlyX.setDuration(200);

		expandFromZeroEg.setDuration(200);
		// The fare_estimate string resource is parsed as a boolean. Only "true" in any letter case
		// shows all three views and widens the field along x; otherwise the views and animation
		// depend on the pickup's houseRequired flag.
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)))
		{
			findViewById(R.id.lb_eg).setVisibility(View.VISIBLE);
			findViewById(R.id.lb_destination).setVisibility(View.VISIBLE);
			findViewById(R.id.etxt_searchField).setVisibility(View.VISIBLE);
			findViewById(R.id.etxt_searchField).startAnimation(expandOnlyX);
		}
		else
		{
			if (pickupLocation.houseRequired)
			{
				findViewById(R.id.lb_destination).setVisibility(View.VISIBLE);
				findViewById(R.id.etxt_searchField).setVisibility(View.VISIBLE);
				findViewById(R.id.lb_eg).setVisibility(View.VISIBLE);
				findViewById(R.id.lb_destination).startAnimation(expandFromZero);
			}
			else
			{
				findViewById(R.id.etxt_searchField).setVisibility(View.VISIBLE);
				findViewById(R.id.etxt_searchField).startAnimation(expandFromZero);
				findViewById(R.id.lb_eg).setVisibility(View.VISIBLE);
				findViewById(R.id.lb_eg).startAnimation(expandFromZeroEg);
			}
		}
		findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		findViewById(android.R.id.list).startAnimation(slideUp);
	}

	/**
	 * Hides the views and collapses the field. When the 100 ms collapse ends, it starts the intent
	 * if one is given, then finishes with a fade. Both callers here pass null, so it only closes
	 * the screen.
	 */
	private void exitAnimations(final Intent intent)
	{
		Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse_from_zero);
		AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
		Animation slideDown2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);
		Animation slideDownList = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);
		slideDownList.setDuration(200);
		slideDown2.setDuration(200);
		collapse.setDuration(100);
		collapse.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (intent != null)
					startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		// Views are set INVISIBLE before animating so that they stay hidden once the animations
		// end.
		findViewById(R.id.separator2).setVisibility(View.INVISIBLE);
		findViewById(R.id.etxt_searchField).setVisibility(View.INVISIBLE);
		findViewById(R.id.etxt_searchField).startAnimation(collapse);
		findViewById(R.id.separator).setVisibility(View.INVISIBLE);
		findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
		findViewById(android.R.id.list).startAnimation(slideDownList);

	}

	/**
	 * Cancels any pending request, clears the text and empties the search results. Clearing the
	 * text triggers afterTextChanged, which removes the cross. The list is left showing an empty
	 * LocationListAdapter, not the stored-location cursor.
	 */
	private void deleteSearchResults()
	{
		findViewById(R.id.separator).setVisibility(View.GONE);
		findViewById(R.id.separator2).setVisibility(View.GONE);
		if (mTask != null)
		{
			mTask.cancel(true);
		}
		setSupportProgressBarIndeterminateVisibility(false);
		mSearchField.setText("");
		if (locations != null)
		{
			locations.clear();
			getListView().setAdapter(new LocationListAdapter(locations, this));
		}

	}

	/**
	 * Sends the current text under "findPickup" along with the uuid and company id; an empty text
	 * is sent as it is.
	 */
	private void startSearchTask()
	{
		if (mTask != null)
		{
			mTask.cancel(true);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
		String serchText = mSearchField.getText().toString();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("findPickup", serchText);
		params.put("uuid", AmberApp.getSettings().obtainUuid());
		params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

		// The returned task is kept so that a later search, a row tap or clearing the field can
		// cancel it.
		mTask = new SearchTask().execute(params);

	}

	@Override
	public void onConnected(Bundle dataBundle)
	{
		// May return null when no fix is available; the list then stays ordered by count.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null)
		{
			location = mLastLocation;
			mLocationDetails = new LocationDetails();
			mLocationDetails.latitude = location.getLatitude();
			mLocationDetails.longitude = location.getLongitude();
		}
		initListView();
	}

	private void initListView()
	{
		// Excludes the pickup row by _id. With a fix, rows are ordered by the sum of absolute
		// latitude and longitude differences in degrees: for a fix at 51.5, -0.1, a row at 51.6,
		// -0.3 scores 0.1 + 0.2 = 0.3 and comes after one scoring 0.05. Without a fix, rows are
		// ordered by descending count.
		if (location != null)
			mCursor = DataBaseHelper.getDB().query("location", null, "_id <> ?", new String[]
			{ "" + pickupLocation._id }, null, null,
					"ABS(" + location.getLatitude() + "- latitude) + ABS(" + location.getLongitude() + "-longitude) ASC");
		else
			mCursor = DataBaseHelper.getDB().query("location", null, "_id <> ?", new String[]
			{ "" + pickupLocation._id }, null, null, "count" + " DESC");
		// Each call creates a new cursor and adapter; startManagingCursor ties the cursor's
		// lifecycle to this activity.
		mAdapter = new LocationCursorAdapter(this, mCursor, true, mSelected);
		mListView.setAdapter(mAdapter);
		startManagingCursor(mCursor);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Search results come from LocationListAdapter as LocationDetails. When getItem yields
		// anything else, the cast throws, and the row is instead loaded from the database by its
		// id.
		try
		{
			destinationLocation = (LocationDetails) getListView().getAdapter().getItem(position);

		}
		catch (Exception e)
		{
			destinationLocation = AmberDataHelper.getPlaceFromDatabase(id);
		}

		if (mTask != null)
		{
			mTask.cancel(true);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);

		// The quote request carries pickup and destination coordinates, the destination's
		// passenger count, the uuid and the company id.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pickupLatitude", String.valueOf(pickupLocation.latitude));
		params.put("pickupLongitude", String.valueOf(pickupLocation.longitude));
		params.put("destLatitude", String.valueOf(destinationLocation.latitude));
		params.put("destLongitude", String.valueOf(destinationLocation.longitude));
		params.put("destLongitude", String.valueOf(destinationLocation.longitude));
		params.put("numberOfPassengers", String.valueOf(destinationLocation.numberOfPassengers));
		params.put("uuid", AmberApp.getSettings().obtainUuid());
		params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
		mTask = new FareTask().execute(params);

	}

	@Override
	public void onBackPressed()
	{
		// When the screen was not opened from the house flow, going back runs the exit animations,
		// which finish the activity without starting anything.
		if (!fromHouse)
		{
			exitAnimations(null);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's home arrow goes through the same back handling.
		boolean handled = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	class SearchTask extends AsyncTask<HashMap<String, String>, Void, String>
	{
		private String mSearchText = null;

		@Override
		protected void onPreExecute()
		{
			// When offline, no dialog is shown; doInBackground then returns null and onPostExecute
			// opens the generic error screen.
			pd.setMessage(getString(R.string.lb_searching_location));
			if (!ServerFacade.isOnline(DestinationActivity.this))
			{
				isNetworkAvailable = false;
			}
			else
			{
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard(mSearchField);
				pd.show();
			}

		}

		@Override
		protected String doInBackground(HashMap<String, String>... params)
		{
			if (!isNetworkAvailable)
				return null;
			String result = null;
			try
			{
				// The search text is kept so that a successful result can be logged to analytics.
				mSearchText = params[0].get("findPickup");
				result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/findv1", params[0]);
			}
			catch (IOException e)
			{
				// The exception message becomes the response, which onPostExecute then tries to
				// parse as JSON. A failed parse shows the no-location error, and a null message
				// takes the null branch instead.
				result = e.getMessage();

			}
			catch (HttpException e)
			{
				isNetworkAvailable = false;
				result = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String response)
		{
			// Dismissed even when the offline path never showed it.
			pd.dismiss();
			if (response == null)
			{
				ErrorActivity.show(DestinationActivity.this, getString(R.string.smth_wrong_booking), true, false);
				return;
			}
			JSONObject jResponse;
			try
			{
				jResponse = new JSONObject(response);
				if (APIURL.isResponseSuccessful(jResponse))
				{
					onSearchSuccess(jResponse.getJSONArray("findAddresses"));
					Analytics.logEventSearchAdress(mSearchText);
				}
				else
				{
					// A description of the literal text "null" counts as absent and falls back to
					// the generic no-location message.
					if (!"null".equals(jResponse.getString("description")))
					{
						ErrorActivity.show(DestinationActivity.this, jResponse.getString("description"), true, true);
					}
					else
					{
						ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
					}

				}
				return;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
			}

		}

	}

	/**
	 * When both prices are positive, each is shown with a pound sign and two decimals, for example
	 * 12.5 becomes "£12.50". Commas become dots, so a decimal-comma locale's "12,50" also ends up
	 * as "12.50". Otherwise the raw values are passed, so -1 becomes "-1.0" and means no estimate.
	 * The house flow opens BookingActivity and finishes; otherwise the extras go back as a result
	 * and the exit animation closes the screen.
	 */
	public void moveToBooking(double minimumPrice, double maximumPrice)
	{
		if (fromHouse)
		{

			Intent intent = new Intent(this, BookingActivity.class);
			if (minimumPrice > 0 && maximumPrice > 0)
			{
				intent.putExtra("minimumPrice", "\u00a3" + String.format("%.2f", minimumPrice).replace(',', '.'));
				intent.putExtra("maximumPrice", "\u00a3" + String.format("%.2f", maximumPrice).replace(',', '.'));

			}
			else
			{
				intent.putExtra("minimumPrice", String.valueOf(minimumPrice));
				intent.putExtra("maximumPrice", String.valueOf(maximumPrice));
			}
			intent.putExtra("destination", destinationLocation);
			intent.putExtra("location_item", pickupLocation);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			finish();
		}
		else
		{
			Intent intent = new Intent();
			if (minimumPrice > 0 && maximumPrice > 0)
			{
				intent.putExtra("minimumPrice", "\u00a3" + String.format("%.2f", minimumPrice).replace(',', '.'));
				intent.putExtra("maximumPrice", "\u00a3" + String.format("%.2f", maximumPrice).replace(',', '.'));
			}
			else
			{
				intent.putExtra("minimumPrice", String.valueOf(minimumPrice));
				intent.putExtra("maximumPrice", String.valueOf(maximumPrice));
			}
			intent.putExtra("destination", destinationLocation);
			intent.putExtra("location_item", pickupLocation);
			// Result code 999 tells the calling activity that the extras hold the chosen
			// destination, the pickup and the prices.
			setResult(999, intent);
			exitAnimations(null);
		}

	}

	class FareTask extends AsyncTask<HashMap<String, String>, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			pd.setMessage(getString(R.string.lb_estimating_fare));
			if (!ServerFacade.isOnline(DestinationActivity.this))
			{
				isNetworkAvailable = false;
			}
			else
			{
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard(mSearchField);
				pd.show();
			}

		}

		@Override
		protected String doInBackground(HashMap<String, String>... params)
		{
			if (!isNetworkAvailable)
				return null;
			String result = null;
			try
			{
				result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params[0]);
			}
			catch (IOException e)
			{
				result = e.getMessage();
			}
			catch (HttpException e)
			{
				isNetworkAvailable = false;
				result = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String response)
		{
			pd.dismiss();
			if (response == null)
			{
				// A null response, which happens offline or on a null exception message, still
				// goes on to booking, with -1 prices meaning no quote.
				moveToBooking(-1, -1);
				return;
			}
			JSONObject jResponse;
			try
			{

				jResponse = new JSONObject(response);
				if (APIURL.isResponseSuccessful(jResponse))
				{
					// The first price entry is the default. Any entry whose description equals
					// "<n> Seater", where n is the pickup's passenger count, replaces it, and the
					// last match wins: with 6 passengers and entries "4 Seater" and "6 Seater",
					// the second entry is used. An empty array makes getJSONObject(0) throw, which
					// leads to -1 prices.
					JSONArray jsonArray = jResponse.getJSONArray("prices");
					double minimumPrice = jsonArray.getJSONObject(0).getDouble("minimumPrice");
					double maximumPrice = jsonArray.getJSONObject(0).getDouble("maximumPrice");
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject object = jsonArray.getJSONObject(i);
						if (object.getString("description").equals(pickupLocation.numberOfPassengers + " Seater"))
						{
							minimumPrice = object.getDouble("minimumPrice");
							maximumPrice = object.getDouble("maximumPrice");
						}
					}
					moveToBooking(minimumPrice, maximumPrice);
				}
				else
				{
					moveToBooking(-1, -1);
				}
			}
			catch (JSONException e)
			{
				moveToBooking(-1, -1);
			}
		}

	}

	/**
	 * Builds LocationDetails from each result, skipping any item whose coordinates or description
	 * key are missing, since getDouble or getString throws. Results are sorted by
	 * LocationComparator around the device position when a fix exists. The separators are shown
	 * only when at least one result remains.
	 */
	public void onSearchSuccess(JSONArray jsonArray)
	{

		locations = new ArrayList<LocationDetails>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				JSONObject item = jsonArray.getJSONObject(i);
				LocationDetails place = new LocationDetails();
				place.longitude = item.getDouble("longitude");
				place.latitude = item.getDouble("latitude");
				place.description = extractStringValue(item, "description");
				// Search results are marked as needing no house number.
				place.houseRequired = false;
				locations.add(place);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (location != null)
		{
			LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
			LocationComparator comp = new LocationComparator(position);
			Collections.sort(locations, comp);
		}
		if (locations.size() > 0)
		{
			findViewById(R.id.separator).setVisibility(View.VISIBLE);
			findViewById(R.id.separator2).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.separator).setVisibility(View.GONE);
			findViewById(R.id.separator2).setVisibility(View.GONE);
		}
		getListView().setAdapter(new LocationListAdapter(locations, this));
	}

	/**
	 * Returns null for an empty value or the text "null" in any letter case. A missing key throws
	 * JSONException, so onSearchSuccess skips that item.
	 */
	private String extractStringValue(JSONObject pObject, String pKey) throws JSONException
	{
		String result = pObject.getString(pKey);
		if (TextUtils.isEmpty(result) || result.equalsIgnoreCase(JSONObject.NULL.toString()))
		{
			result = null;
		}
		return result;
	}

}
