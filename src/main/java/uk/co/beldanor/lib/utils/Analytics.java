package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.view.View;

import com.appsee.Appsee;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

/**
 * Thin static wrapper that sends each event to Flurry and, when the appsee_active string resource
 * parses as "true", also to Appsee under a readable name.
 */
public class Analytics {
    private static final String TAG = "Analytics";

	// Card Added
	public static final String CARD_ADDED_SUCCESSFULLY = "CARD_ADDED_SUCCESSFULLY";
	// On Add Card Click
	public static final String STARTED_ADDING_CARD = "STARTED_ADDING_CARD";
	// User Aborts Adding a Card
	public static final String ABORTED_ADDING_CARD = "ABORTED_ADDING_CARD";
	// Registration has failed due to Registration API call failure
	public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
	// New user registration process has successfully finished
	public static final String REGISTRATION_SUCCESSFUL = "REGISTRATION_SUCCESSFUL";
	// Pay with cash selected
	public static final String CHOSE_TO_PAY_CASH = "CHOSE_TO_PAY_CASH";
	// Pay with card selected
	public static final String CHOSE_TO_PAY_CARD = "CHOSE_TO_PAY_CARD";
	// Booking was successfully created inside DB
	public static final String BOOKING_SUCCESSFUL = "BOOKING_SUCCESSFUL";
	// Passcode screen cancelled
	public static final String PASSCODE_CANCELLED = "PASSCODE_CANCELLED";
	// User Opens an Alert Dialog that can inform it that the Booking cannot be scheduled
	public static final String FULLY_BOOKED_ALERT = "FULLY_BOOKED_ALERT";
	// User taps the Submit button for their feedback in the app
	public static final String SUBMIT_FEEDBACK_BUTTON = "SUBMIT_FEEDBACK_BUTTON";
	// User taps the Call Driver button
	public static final String CALL_DRIVER_TAPPED = "CALL_DRIVER_TAPPED";
	// User enters the View Booking screen
	public static final String BOOKING_VIEWED = "BOOKING_VIEWED";
	// User enters the View My Bookings Screen
	public static final String RECENT_BOOKINGS_VIEWED = "RECENT_BOOKINGS_VIEWED";
	// User openes the nearby Taxi map
	// Succesfully opens the Map Activity
	public static final String VIEWING_MAP_SUCCESS = "VIEWING_MAP_SUCCESS";
	// There were no bookings for a map activity to be showed
	public static final String VIEWING_MAP_NO_ACTIVE_BOOKINGS = "VIEWING_MAP_NO_ACTIVE_BOOKINGS";
	// The booking was not dispatched for the map activity to be shown
	public static final String VIEWING_MAP_NOT_DISPATCHED = "VIEWING_MAP_NOT_DISPATCHED";
	// There was a generic error and the user was therefore not able to enter the map view
	public static final String VIEWING_MAP_ERROR = "VIEWING_MAP_ERROR";
	// Booking is Cancelled
	public static final String BOOKING_CANCELLED = "BOOKING_CANCELLED";
	// Push Opened
	public static final String PUSH_OPENED = "PUSH_OPENED";
	// Registration with Registration API failed
	public static final String REGISTRATION_CARD_FAILED = "REGISTRATION_CARD_FAILED";
	// Registration with Registration API failed
	public static final String BOOKING_DETAILS_REG_API_FAILED = "BOOKING_DETAILS_REG_API_FAILED";
	// Error updating device token
	public static final String ERROR_UPDATING_API_DEVICE_TOKEN = "ERROR_UPDATING_API_DEVICE_TOKEN";
	// Push registration failed
	public static final String PUSH_REGISTRATION_FAIL = "PUSH_REGISTRATION_FAIL";
	// Saw Inbox
	public static final String INBOX_VIEWED = "INBOX_VIEWED";
	// No results if user searched for an address
	public static final String NO_SEARCH_RESULTS_FOUND = "NO_SEARCH_RESULTS_FOUND";
	// Search for address
	public static final String SEARCH_FOR_ADDRESS = "SEARCH_FOR_ADDRESS";
	// Oops! ERROR results if user searched for an address
	public static final String OPPS_ERROR_MESSAGE = "OPPS_ERROR_MESSAGE";

    /**
     * Read from the flurry_api_key resource on the first session start and reused afterwards, so
     * later calls skip the resource lookup.
     */
    private static String sFlurryId;

	/**
	 * Must run before Flurry logging when no session is open; the caller's context is only used
	 * here and for the debug log line.
	 */
	public static void onStartSession(final Context context) {
        if (sFlurryId == null) {
            sFlurryId = context.getString(R.string.flurry_api_key);
        }
        FlurryAgent.onStartSession(context, sFlurryId);
        AmberLog.d(TAG, "onStartSession for " + context.getClass().getName());
	}

	public static void onEndSession(final Context context) {
        AmberLog.d(TAG, "onEndSession for " + context.getClass().getName());
		FlurryAgent.onEndSession(context);
	}

    /**
     * Wraps a single event in its own Flurry session, for callers outside an activity's session
     * lifecycle. Order matters: start, log, then end.
     */
    public static void logEvent(final Context context, final String pEvent) {
        onStartSession(context);
        FlurryAgent.logEvent(pEvent);
        // Appsee receives a readable form of the constant, e.g. "BOOKING_VIEWED" becomes "booking
        // viewed", then "Booking Viewed".
        String event = pEvent.replace('_', ' ');
        // Boolean.valueOf is true only for "true" in any case; any other resource text, including
        // empty, turns Appsee off.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
            Appsee.addEvent(uppercaseFirstLetters(event.toLowerCase()));
        }
        onEndSession(context);
    }

    /**
     * Assumes a Flurry session is already open and, unlike the Context overload, writes the event
     * to the debug log.
     */
    public static void logEvent(final String pEvent) {
        AmberLog.d(TAG, pEvent);
        FlurryAgent.logEvent(pEvent);
        String event = pEvent.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
            Appsee.addEvent(uppercaseFirstLetters(event.toLowerCase()));
        }
    }

    /**
     * Sent to Flurry only, never to Appsee; the route id goes as a decimal string under
     * "route_id".
     */
    public static void logRouteEvent(String pEvent, long aRouteId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("route_id", Long.toString(aRouteId));
		FlurryAgent.logEvent(pEvent, params);
	}

	public static void onPageView() {
		FlurryAgent.onPageView();
	}

	/**
	 * Flurry takes String values and Appsee takes Object values, so the same key and value are put
	 * into two maps.
	 */
	public static void logViewBooking(String aBookingRef) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> parameters = new HashMap<String, Object>();

		params.put("BOOKING_REF", aBookingRef);
		parameters.put("BOOKING_REF", aBookingRef);

		FlurryAgent.logEvent(BOOKING_VIEWED, params);
		String event = BOOKING_VIEWED.replace('_', ' ');
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
			Appsee.addEvent(uppercaseFirstLetters(event.toLowerCase()), parameters);
		}
	}

	/**
	 * The raw search text is sent as a parameter to both services.
	 */
	public static void logEventSearchAdress(String aSearchText) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> parameters = new HashMap<String, Object>();

		params.put("SEARCH_TEXT", aSearchText);
		parameters.put("SEARCH_TEXT", aSearchText);

		FlurryAgent.logEvent(SEARCH_FOR_ADDRESS, params);
		String event = SEARCH_FOR_ADDRESS.replace('_', ' ');
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
			Appsee.addEvent(uppercaseFirstLetters(event.toLowerCase()), parameters);
		}
	}

	public static void logEventNoSearchFound(String aSearchText) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> parameters = new HashMap<String, Object>();

		params.put("SEARCH_TEXT", aSearchText);
		parameters.put("SEARCH_TEXT", aSearchText);

		FlurryAgent.logEvent(NO_SEARCH_RESULTS_FOUND, params);
		String event = NO_SEARCH_RESULTS_FOUND.replace('_', ' ');
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
			Appsee.addEvent(uppercaseFirstLetters(event.toLowerCase()), parameters);
		}
	}

	/**
	 * The flag goes as the string "true" or "false" in both maps.
	 */
	public static void logPushOpened(boolean isAppActive) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> parameters = new HashMap<String, Object>();

		params.put("APP_ACTIVE", String.valueOf(isAppActive));
		parameters.put("APP_ACTIVE", String.valueOf(isAppActive));

		FlurryAgent.logEvent(PUSH_OPENED, params);
		String event = PUSH_OPENED.replace('_', ' ');
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))){
			Appsee.addEvent(uppercaseFirstLetters(event.toLowerCase()), parameters);
		}
	}

	/**
	 * Only marks the view when Appsee is active; otherwise the call does nothing.
	 */
	public static void markSensitiveView(View view){
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
			Appsee.markViewAsSensitive(view);
		}
	}

	/**
	 * Uppercases each letter that starts the string or follows whitespace. A letter after a digit
	 * or punctuation stays as it is: "a-b c" becomes "A-b C".
	 */
	public static String uppercaseFirstLetters(String str) {
		boolean prevWasWhiteSp = true;
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (Character.isLetter(chars[i])) {
				if (prevWasWhiteSp) {
					chars[i] = Character.toUpperCase(chars[i]);
				}
				prevWasWhiteSp = false;
			} else {
				// A non-letter resets the flag only if it is whitespace, so digits and punctuation
				// block capitalisation of the next letter.
				prevWasWhiteSp = Character.isWhitespace(chars[i]);
			}
		}
		return new String(chars);
	}
}
