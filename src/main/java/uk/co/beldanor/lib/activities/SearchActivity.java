/*
 * Lets the user search for a pickup place and book from the chosen row. onCreate sets up the
 * toolbar, the progress dialog and the search field, then fills the list with saved places. Enter
 * starts a SearchTask; the clear icon cancels it and lists the saved places again. Only the latest
 * task is kept in mTask, and starting a new one cancels the old one, so a cancelled query never
 * reaches onPostExecute. That method runs on the UI thread and either lists LocationDetails rows
 * or opens an error screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

import static uk.co.beldanor.lib.networking.APIURL.JsonResponse.Booking.*;

/**
 * Pickup address search, opened from home. With the "favs" extra the saved places are listed
 * until a search is made; a tapped row goes on as a saved place does from home.
 */
public class SearchActivity extends AmberListActivity {
	private SearchEditText mSearchField;
	private ProgressDialog pd;
	/**
	 * The latest search, kept so that a new search or the clear icon can cancel it; AsyncTask
	 * skips onPostExecute for a cancelled task.
	 */
	private AsyncTask<HashMap<String, String>, Void, String> mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_search);
		setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
		getSupportActionBar().setTitle("Pick up");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created once and reused by every task: it is shown in onPreExecute only when online and
		// dismissed in onPostExecute.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.lb_searching_location));

		mSearchField = (SearchEditText) findViewById(R.id.etxt_searchField);
		mSearchField.setCompoundDrawablesWithIntrinsicBounds(
				UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_search_small, R.color.orange), null,
				UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_cross, R.color.orange), null);
		mSearchField.setDrawableClickListener(new SearchEditText.DrawableClickListener() {
			@Override
			public void onClick(SearchEditText.DrawableClickListener.DrawablePosition target) {
				switch (target) {
					case RIGHT:
						// The task is cancelled first so a running query cannot fill the list
						// after the field was cleared.
						if (mTask != null) {
							mTask.cancel(true);
						}
						mSearchField.setText("");
						showFavourites();
						break;
					default:
						break;
				}
			}
		});
		mSearchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter searches, so one press starts one task. Returning
				// false leaves the event to the field's own handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					startSearchTask();
				}
				return false;
			}
		});
		showFavourites();
	}

	/**
	 * Saved places, most used first, as home lists them without a location fix; an empty list
	 * without "favs".
	 */
	private void showFavourites() {
		ListAdapter adapter = null;
		// Without the extra the adapter stays null, which empties the list. The query sorts by
		// usage count, highest first. startManagingCursor ties the cursor to the activity's
		// lifecycle, and the new empty set means no row is highlighted.
		if (getIntent().getBooleanExtra("favs", false)) {
			Cursor cursor = DataBaseHelper.getDB().query("location", null, null, null, null, null, "count DESC");
			startManagingCursor(cursor);
			adapter = new LocationCursorAdapter(this, cursor, true, new HashSet<Long>());
		}
		getListView().setAdapter(adapter);
	}

	private void startSearchTask() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(APIURL.Params.KEY_FIND_PICK_UP, mSearchField.getText().toString());
		params.put(APIURL.Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
		params.put(APIURL.Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
		mTask = new SearchTask().execute(params);
	}

	/**
	 * Search results are LocationDetails; saved places are loaded by id. Both go on
	 * as HomeActivity's saved places do.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A LocationListAdapter item is the LocationDetails itself. A CursorAdapter item is the
		// Cursor, so a saved place is loaded by the row id, which that adapter takes from _id.
		Object item = l.getAdapter().getItem(position);
		LocationDetails place = item instanceof LocationDetails ? (LocationDetails) item : AmberDataHelper.getPlaceFromDatabase(id);
		HomeActivity.bookFrom(this, place);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onNothingFound(String searchText) {
		Analytics.logEventNoSearchFound(searchText);
		ErrorActivity.show(this, getString(R.string.lb_no_location), true, false);
	}

	private void onSearchSuccess(String searchText, JSONArray jsonArray) {
		// Items without a description or coordinates are skipped, as in DestinationActivity.
		ArrayList<LocationDetails> locations = new ArrayList<LocationDetails>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// getString and getDouble throw when their key is missing, so the catch drops only
				// that item. The opt calls instead default to false, 0 or null.
				JSONObject item = jsonArray.getJSONObject(i);
				LocationDetails place = new LocationDetails();
				place.description = item.getString(KEY_DESCRIPTION);
				place.latitude = item.getDouble(KEY_LATITUDE);
				place.longitude = item.getDouble(KEY_LONGITUDE);
				place.houseRequired = item.optBoolean(KEY_HOUSE_REQUIRED);
				place.bookPickupId = item.optLong(KEY_BOOK_PICKUP_ID);
				place.bookPostCodeTaxiCompanyId = item.optLong(KEY_BOOK_POST_CODE_TAXI_COMPANY_ID);
				place.teleAtlasId = item.optLong(KEY_TELE_ATLAS_ID);
				place.house = item.optString(KEY_HOUSE, null);
				locations.add(place);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter is replaced even when the list is empty, so old results are gone before the
		// nothing-found screen opens.
		getListView().setAdapter(new LocationListAdapter(locations, this));
		if (locations.isEmpty()) {
			onNothingFound(searchText);
		} else {
			Analytics.logEventSearchAdress(searchText);
		}
	}

	class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {
		private boolean isNetworkAvailable;
		private String mSearchText;

		@Override
		protected void onPreExecute() {
			// Checked on the UI thread before the background step. When offline, no dialog is
			// shown and doInBackground returns null without making a request.
			isNetworkAvailable = ServerFacade.isOnline(SearchActivity.this);
			if (isNetworkAvailable) {
				UiUtils.hideSoftKeyboard(mSearchField);
				pd.show();
			}
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			// Taken from the params, so the text logged later is the text that was searched even
			// if the field changes in the meantime.
			mSearchText = params[0].get(APIURL.Params.KEY_FIND_PICK_UP);
			if (!isNetworkAvailable)
				return null;
			try {
				return ServerFacade.store(ServerFacade.StoreMethod.POST, APIURL.SEARCH, params[0]);
			} catch (IOException | HttpException e) {
				// As in DestinationActivity, the message stands in for the reply.
				return e.getMessage();
			}
		}

		/**
		 * Errors are shown as DestinationActivity shows them; a failure whose description is the
		 * text "null" means nothing was found.
		 */
		@Override
		protected void onPostExecute(String response) {
			pd.dismiss();
			// A null reply, as the offline path gives, shows the generic error without any
			// parsing.
			if (response == null) {
				ErrorActivity.show(SearchActivity.this, getString(R.string.smth_wrong_booking), true, false);
				return;
			}
			try {
				JSONObject jResponse = new JSONObject(response);
				if (APIURL.isResponseSuccessful(jResponse)) {
					onSearchSuccess(mSearchText, jResponse.getJSONArray(APIURL.JsonResponse.Search.KEY_FIND_PICKUPS));
				} else if (!"null".equals(jResponse.getString(KEY_DESCRIPTION))) {
					ErrorActivity.show(SearchActivity.this, jResponse.getString(KEY_DESCRIPTION), true, true);
				} else {
					onNothingFound(mSearchText);
				}
			} catch (JSONException e) {
				// Also reached when an exception message stood in for the reply and is not JSON.
				e.printStackTrace();
				ErrorActivity.show(SearchActivity.this, getString(R.string.lb_no_location), true, false);
			}
		}
	}
}
