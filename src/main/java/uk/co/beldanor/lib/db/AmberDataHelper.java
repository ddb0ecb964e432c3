/*
 * Stores and reads the app's saved places, booking history, active bookings, notification messages
 * and payment cards in the shared SQLite database from DataBaseHelper.getDB(), through static
 * methods only. Places carry a usage count: addOrUpdateLocation either bumps the count of a
 * matching row or inserts a new one, and tryCleanDB later prunes rows whose count falls below a
 * threshold taken from the top MAX_ROWS. A booking is written to history and also to
 * active_booking; readers of active bookings only consider booking times from fifteen minutes ago
 * onward. Each change to active_booking sends a local broadcast. Methods that return a Cursor
 * leave it open for the caller, and the rest close their own cursors.
 */
package uk.co.beldanor.lib.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.db.entities.NotificationMessage;

public class AmberDataHelper {
	/**
	 * Number of places ranked by count that getMinCounter walks past before it reads its
	 * threshold, so tryCleanDB keeps at least this many rows by count rank.
	 */
	public static final int MAX_ROWS = 5;
	public static final String TAG = "AmberDataHelper";
	/**
	 * Local broadcast action sent after every insert into, or delete from, active_booking so open
	 * lists can refresh.
	 */
	public static final String ACTION_ACTIVE_BOOKING_CHANGED = "uk.co.beldanor.lib.active_booking_changed";
	
	/**
	 * Looks for a matching stored place first and only inserts when none matched, so pPlace._id is
	 * set on both paths and can be used as a foreign key right after.
	 */
	public static void addOrUpdateLocation(final LocationDetails pPlace) {
		if (!tryUpdateLocation(pPlace)) {
			insertNewLocation(pPlace);
		}

	}

	/**
	 * Fills a LocationDetails from the first row with this _id, or returns null when there is
	 * none; houseRequired is true only when the stored int is exactly 1.
	 */
	public static LocationDetails getPlaceFromDatabase(long placeId) {
		LocationDetails place = new LocationDetails();
		Cursor cursor;

		SQLiteDatabase database = DataBaseHelper.getDB();
		String whereClause = "_id = ?";
		String[] selectionArgs = {String.valueOf(placeId)};

		cursor = database.query("location", null, whereClause,
				selectionArgs, null, null, null);

		if (cursor.moveToFirst()) {
			place._id = cursor
					.getLong(cursor
							.getColumnIndex("_id"));
			place.bookPickupId = cursor
					.getLong(cursor
							.getColumnIndex("bookPickupId"));
			place.bookPostCodeTaxiCompanyId = cursor
					.getLong(cursor
							.getColumnIndex("bookPostCodeTaxiCompanyId"));
			place.teleAtlasId = cursor
					.getLong(cursor
							.getColumnIndex("teleAtlasId"));
			place.house = cursor
					.getString(cursor
							.getColumnIndex("house"));
			place.description = cursor
					.getString(cursor
							.getColumnIndex("description"));
			place.count = cursor
					.getInt(cursor
							.getColumnIndex("count"));
			place.lastUsed = cursor
					.getString(cursor
							.getColumnIndex("lastUsed"));
			place.latitude = cursor
					.getDouble(cursor
							.getColumnIndex("latitude"));
			place.longitude = cursor
					.getDouble(cursor
							.getColumnIndex("longitude"));
			place.houseRequired = cursor
					.getInt(cursor
							.getColumnIndex("houseRequired")) == 1;
		} else {
			place = null;
		}
		cursor.close();

		return place;

	}

	/**
	 * Selects places whose latitude and longitude both compare equal to "0". The caller owns the
	 * returned cursor and must close it.
	 */
	public static Cursor getOldLocations() {
		Cursor cursor;

		SQLiteDatabase database = DataBaseHelper.getDB();
		String whereClause = "latitude = ? AND longitude = ?";
		String[] selectionArgs = {"0", "0"};

		cursor = database.query("location", null, whereClause,
				selectionArgs, null, null, null);
		return cursor;
	}

	/**
	 * Returns the number of rows removed, 0 when the id is unknown.
	 */
	public static int deleteLocationFromDataBase(long placeId) {
		SQLiteDatabase database = DataBaseHelper.getDB();
		String table = "location";

		String whereClause = "_id = ?";
		String[] whereArgs = {String.valueOf(placeId)};

		return database.delete(table, whereClause, whereArgs);

	}
	
	public static int deleteCardFromDataBase(long cardId) {
		SQLiteDatabase database = DataBaseHelper.getDB();
		String table = "cards";

		String whereClause = "_id = ?";
		String[] whereArgs = {String.valueOf(cardId)};

		return database.delete(table, whereClause, whereArgs);

	}

	/**
	 * Deletes places whose count is below the threshold from getMinCounter. For example, counts
	 * 9,7,7,4,3,2,1 give a threshold of 2, so only the row with count 1 goes. Ties at the
	 * threshold are all kept. With MAX_ROWS or fewer rows the threshold is 0 and nothing is
	 * removed.
	 */
	public static int tryCleanDB() {
		long minCounter = getMinCounter();
		SQLiteDatabase database = DataBaseHelper.getDB();

		String table = "location";

		String whereClause = "count < ?";
		String[] whereArgs = {String.valueOf(minCounter)};

		return database.delete(table, whereClause, whereArgs);
	}

	/**
	 * An empty array returns early, so stored places survive. Any non-empty array first wipes the
	 * whole location table and then inserts each element. An element that fails to parse is
	 * skipped and the rest are still saved.
	 */
	public static void updateLocationsFromJson(JSONArray jsonArray) {
		if (jsonArray.length() == 0)
			return;
		else
			forceCleanDataBase();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				saveLocation(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Stamps received_time with the current epoch millis and writes the new row id back into the
	 * message. SQLiteDatabase.insert gives -1 when the insert fails.
	 */
	public static NotificationMessage insertMessage(NotificationMessage notificationMessage) {
		ContentValues cv = new ContentValues();
		cv.put("car", notificationMessage.getCar());
		cv.put("number_plate_label", notificationMessage.getNumberPlate());
		cv.put("message", notificationMessage.getMessage());
		cv.put("amount", notificationMessage.getAmount());
		cv.put("cardId", notificationMessage.getCardId());
		cv.put("received_time", Calendar.getInstance().getTimeInMillis());
		notificationMessage.setDbId(DataBaseHelper.getDB()
			.insert("message_history", null, cv));
		
		Log.i(TAG, "Inserted NotificationMessage: " + notificationMessage);
		return notificationMessage;
	}

	/**
	 * Returns how many rows were flagged, 0 when the id is unknown.
	 */
	public static long updateMessageAsRead(long notificationMessageId) {
		ContentValues cv = new ContentValues();
		cv.put("is_read", true);

		int updatedRows = DataBaseHelper.getDB().update(
				"message_history", cv,
				"_id = ?",
				new String[] {String.valueOf(notificationMessageId)});

		Log.i(TAG, updatedRows + " NotificationMessages were updated to read.");
		return updatedRows;
	}
	
	public static long deleteMessage(long notificationMessageId) {
		int rowsDeleted = DataBaseHelper.getDB()
				.delete("message_history", 
						"_id = ?", new String[] {String.valueOf(notificationMessageId)});
		
		Log.i(TAG, rowsDeleted + " NotificationMessages were deleted.");
		return rowsDeleted;
	}

	/**
	 * The location must already be stored, since its _id becomes id_location and getActiveBookings
	 * inner-joins on it. Coordinates are written as strings.
	 */
	public static void insertBookingItem(Booking bookingItem, LocationDetails locationDetails) {
		ContentValues cv = new ContentValues();
		cv.put("address", bookingItem.address);
		cv.put("postCode", bookingItem.postCode);
		cv.put("reference", bookingItem.reference);
		cv.put("bookCustomerReference",
				bookingItem.bookCustomerReference);
		cv.put("bookingTime", bookingItem.bookingTime);
		cv.put("vehicleRegistration",
				bookingItem.vehicleRegistration);
		cv.put("isCanceled", bookingItem.isCanceled);
		cv.put("numberOfPassengers", bookingItem.numberOfPassengers);
		cv.put("pickupLatitude", String.valueOf(bookingItem.pickupLatitude));
		cv.put("pickupLongitude", String.valueOf(bookingItem.pickupLongitude));
		cv.put("destinationLatitude", String.valueOf(bookingItem.destinationLatitude));
		cv.put("destinationLongitude", String.valueOf(bookingItem.destinationLongitude));
		cv.put("paymentType", bookingItem.paymentType);
		cv.put("cardId", bookingItem.cardId);
		cv.put("id_location", locationDetails._id);
		cv.put("destinationAddress", bookingItem.destinationAddress);
		cv.put("destinationPostcode", bookingItem.destinationPostcode);
		cv.put("fareEstimate", bookingItem.fareEstimate);

		// The generated id is stored on the booking before addActiveBooking uses it to link the
		// active entry.
		bookingItem._id = DataBaseHelper.getDB().insert(
				"history", null, cv);
		
		Log.i(TAG, "Inserted Booking: " + bookingItem.toString());
		addActiveBooking(bookingItem._id, bookingItem.bookingTime);
	}

	/**
	 * Removes the booking from history and from active_booking. deleteActiveBooking also prunes
	 * stale entries and broadcasts.
	 */
	public static long deleteBookingFromHistory(long bookingId) {
		long result = DataBaseHelper.getDB().delete(
				"history", "_id = ?",
				new String[] { String.valueOf(bookingId) });
		
		deleteActiveBooking(bookingId);
	    
		return result;
	}
	
	/**
	 * Leaves the active_booking row in place and sends no broadcast.
	 */
	public static long deleteBookingFromHistoryKeepActive(long bookingId) {
		return DataBaseHelper.getDB().delete(
        		"history", "_id = ?",
        		new String[] { String.valueOf(bookingId) });
	}

	/**
	 * Mirrors insertBookingItem's columns back into a Booking, or returns null when no row has
	 * this id. isCanceled is true only for a stored 1.
	 */
	public static Booking getBookingFromDataBase(long bookingId) {
		Booking booking = new Booking();
		Cursor cursor;

		SQLiteDatabase database = DataBaseHelper.getDB();
		String whereClause = "_id = ?";
		String[] selectionArgs = {String.valueOf(bookingId)};

		cursor = database.query("history", null, whereClause,
				selectionArgs, null, null, null);

		if (cursor.moveToFirst()) {
			booking._id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			booking.address = cursor.getString(cursor
					.getColumnIndex("address"));
			booking.postCode = cursor.getString(cursor
					.getColumnIndex("postCode"));
			booking.bookCustomerReference = cursor
					.getString(cursor
							.getColumnIndex("bookCustomerReference"));
			booking.reference = cursor.getString(cursor
					.getColumnIndex("reference"));
			booking.bookingTime = cursor.getLong(cursor
					.getColumnIndex("bookingTime"));
			booking.vehicleRegistration = cursor
					.getString(cursor
							.getColumnIndex("vehicleRegistration"));
			booking.isCanceled = cursor.getInt(cursor
					.getColumnIndex("isCanceled")) == 1;
			booking.numberOfPassengers = cursor.getInt(cursor
					.getColumnIndex("numberOfPassengers"));
			booking.pickupLatitude = cursor.getDouble(cursor
					.getColumnIndex("pickupLatitude"));
			booking.pickupLongitude = cursor.getDouble(cursor
					.getColumnIndex("pickupLongitude"));
			
			booking.destinationLatitude = cursor.getDouble(cursor
					.getColumnIndex("destinationLatitude"));
			booking.destinationLongitude = cursor.getDouble(cursor
					.getColumnIndex("destinationLongitude"));
			
			booking.paymentType = cursor.getInt(cursor.getColumnIndex("paymentType"));
			booking.cardId = cursor.getInt(cursor.getColumnIndex("cardId"));
			booking.destinationAddress = cursor.getString(cursor
					.getColumnIndex("destinationAddress"));
			booking.destinationPostcode = cursor.getString(cursor
					.getColumnIndex("destinationPostcode"));
			booking.fareEstimate = cursor.getString(cursor
					.getColumnIndex("fareEstimate"));
		} else {
			booking = null;
		}
		cursor.close();

		return booking;
	}

	/**
	 * Keeps the history row but flags it, so getActiveBookings filters it out. The active entry is
	 * removed.
	 */
	public static void markBookingCanceled(long bookingId) {
		ContentValues cv = new ContentValues();
		cv.put("isCanceled", true);

		DataBaseHelper.getDB().update(
				"history", cv, "_id = ?",
				new String[] { String.valueOf(bookingId) });
		
		deleteActiveBooking(bookingId);
	}
	
	public static void updateBookingVehicleReg(long bookingId, String vehicleReg) {
		ContentValues cv = new ContentValues();
		cv.put("vehicleRegistration", vehicleReg);

		DataBaseHelper.getDB().update(
				"history", cv, "_id = ?",
				new String[] { String.valueOf(bookingId) });
	}

	/**
	 * Counts active_booking rows with bookingTime at or after now minus fifteen minutes, compared
	 * in epoch millis. For example, at 12:00 a booking at 11:50 counts and one at 11:40 does not.
	 * Stale rows still stored are simply not counted.
	 */
	public static int getActiveBookingAmount() {
		Calendar pastTime = Calendar.getInstance();
		pastTime.add(Calendar.MINUTE, -15);
		
		String whereClause = "bookingTime >= ?";
		String[] selectionArgs = {String.valueOf(pastTime.getTimeInMillis())};
		
		Cursor cursor = DataBaseHelper.getDB().query("active_booking",
				null, whereClause, selectionArgs, null, null, null);
		int amount = cursor.getCount();
		
		cursor.close();
		return amount;
	}
	
	/**
	 * Called by insertBookingItem after the history insert. The broadcast fires whether or not the
	 * insert succeeded.
	 */
	public static void addActiveBooking(long bookingId, long bookingTime) {
		ContentValues cv = new ContentValues();
		cv.put("id_history", bookingId);
		cv.put("bookingTime", bookingTime);

		DataBaseHelper.getDB()
				.insert("active_booking", null, cv);
		
		// Not that gonna update all booking lists, but at least
		// we know if one of them has changed
		LocalBroadcastManager.getInstance(AmberApp.getInstance())
				.sendBroadcast(new Intent(ACTION_ACTIVE_BOOKING_CHANGED));
	}
	
	/**
	 * First prunes every active entry older than fifteen minutes, then the one for bookingId. So
	 * each removal also clears stale rows that getActiveBookingAmount would have ignored anyway.
	 */
	public static void deleteActiveBooking(long bookingId) {
		Calendar pastTime = Calendar.getInstance();
		pastTime.add(Calendar.MINUTE, -15);
		
		DataBaseHelper.getDB().delete("active_booking",
				"bookingTime < ?",
				new String[] {String.valueOf(pastTime.getTimeInMillis())});
		
		DataBaseHelper.getDB().delete("active_booking",
				"id_history = ?",
				new String[] {String.valueOf(bookingId)});
		
		// Not that gonna update all booking lists, but at least
		// we know if one of them has changed
		LocalBroadcastManager.getInstance(AmberApp.getInstance())
				.sendBroadcast(new Intent(ACTION_ACTIVE_BOOKING_CHANGED));
	}

	/**
	 * Reads from history joined with location, not from active_booking. A booking therefore
	 * appears whenever it is not canceled and its time is within the last fifteen minutes or
	 * later, oldest first. The caller must close the returned cursor.
	 */
	public static Cursor getActiveBookings() {
		Cursor cursor;
		String sql;
		String[] selectionArgs;
		Calendar pastTime = Calendar.getInstance();
		pastTime.add(Calendar.MINUTE, -15);	
		

		sql = "SELECT t2.bookPickupId, "
				+ "t1.reference, t1.vehicleRegistration"
				+ ",  t1.bookCustomerReference, "
				+ "t1.address, t1.postCode, "
				+ "t2.bookPostCodeTaxiCompanyId, "
				+ "t2.teleAtlasId, t1.numberOfPassengers"
				+ ", t1.pickupLatitude, "
				+ "t1.pickupLongitude, "
				+ "t1.destinationLatitude, "
				+ "t1.destinationLongitude, " 
				+ "t1.destinationAddress, " 
				+ "t1.destinationPostcode, "
				+ "t1.fareEstimate"+ 
				" FROM "
				+ "history"
				+ " t1 INNER JOIN " + "location" + " t2 ON t1."
				+ "id_location" + " = t2."
				+ "_id" + " WHERE isCanceled = ? AND bookingTime >= ?"
				+ "ORDER BY t1."
				+ "bookingTime";
		selectionArgs = new String[] {"0", String.valueOf(pastTime.getTimeInMillis())};
		cursor = DataBaseHelper.getDB().rawQuery(sql, selectionArgs);

		return cursor;
	}

	/**
	 * A new place starts at getNewCounter(). For example, with counts 9,7,7,4,3,2 the threshold is
	 * 2 and the new row gets 3. The next tryCleanDB then sees 9,7,7,4,3,3,2, uses 3 as the
	 * threshold, drops the row with 2 and keeps the new one.
	 */
	private static long insertNewLocation(final LocationDetails pPlace) {

		SQLiteDatabase dataBase = DataBaseHelper.getDB();
		ContentValues cv = new ContentValues();
		cv.put("bookPickupId", pPlace.bookPickupId);
		cv.put("bookPostCodeTaxiCompanyId",
				pPlace.bookPostCodeTaxiCompanyId);
		cv.put("teleAtlasId", pPlace.teleAtlasId);
		cv.put("house", pPlace.house);
		cv.put("description", pPlace.description);
		// A fresh row starts one above the prune threshold, so the next tryCleanDB does not remove
		// it.
		cv.put("count", getNewCounter());
		cv.put("lastUsed", pPlace.lastUsed);
		cv.put("latitude", String.valueOf(pPlace.latitude));
		cv.put("longitude", String.valueOf(pPlace.longitude));

		pPlace._id = dataBase.insert("location", null, cv);
		return pPlace._id;
	}

	/**
	 * Returns a usage counter one above the minimal counter in the DB
	 */
	private static long getNewCounter() {
		long counter = getMinCounter();

		return counter + 1;
	}

	/**
	 * Updates the usage of an already stored location; returns false if none matches
	 */
	private static boolean tryUpdateLocation(final LocationDetails pPlace) {
		Cursor cursor;
		SQLiteDatabase dataBase = DataBaseHelper.getDB();
		// The match rule depends on bookPickupId. A negative value matches on company id plus
		// house, zero matches on description, and a positive value matches on bookPickupId itself.
		if (pPlace.bookPickupId < 0) {
			String whereClause = "bookPostCodeTaxiCompanyId"
					+ " = ? AND " + "house" + " = ?";
			String[] selectionArgs = {
					String.valueOf(pPlace.bookPostCodeTaxiCompanyId), pPlace.house};

			cursor = dataBase.query("location", new String[] {
					"_id", "count" }, whereClause,
					selectionArgs, null, null, null);
		} else if (pPlace.bookPickupId == 0) {
			String whereClause = "description = ?";
			String[] selectionArgs = {pPlace.description};

			cursor = dataBase.query("location", new String[] {
					"_id", "count" }, whereClause,
					selectionArgs, null, null, null);
		} else {
			String whereClause = "bookPickupId = ?";
			String[] selectionArgs = {String.valueOf(pPlace.bookPickupId)};

			cursor = dataBase.query("location", new String[] {
					"_id", "count" }, whereClause,
					selectionArgs, null, null, null);
		}
		try {
			// Only the first matching row is touched; other duplicates keep their old count and
			// lastUsed.
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				int counter = cursor.getInt(1);

				pPlace._id = id;
				ContentValues cv = new ContentValues();
				cv.put("lastUsed", pPlace.lastUsed);
				// Adds one to the stored count, so places used more often rank higher in
				// getMinCounter.
				cv.put("count", counter + 1);
				dataBase.update("location", cv,
						"_id = ?",
						new String[] {String.valueOf(id)});
				return true;
			}
		} finally {
			// The finally block closes the cursor on both the match and no-match paths, including
			// the early return.
			cursor.close();
		}

		return false;
	}
	
	/**
	 * Stores the coordinates as doubles, whereas insertNewLocation stores them as strings.
	 */
	public static void updateLocationCoordinates(long locationId, double latitude, double longitude) {
		ContentValues cv = new ContentValues();
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);

		DataBaseHelper.getDB().update("location", cv,
				"_id = ?", new String[] {String.valueOf(locationId)});
	}


	/**
	 * Walks places in descending count and returns the count of the row at position MAX_ROWS + 1,
	 * that is the sixth. When there are MAX_ROWS rows or fewer it returns 0.
	 */
	private static long getMinCounter() {
		int count = 0;
		long counter = 0;
		Cursor cursor = DataBaseHelper.getDB().query("location",
				null, null, null, null, null, "count DESC");
		while (cursor.moveToNext()) {
			count++;
			if (count > MAX_ROWS) {
				counter = cursor.getLong(cursor
						.getColumnIndex("count"));
				break;
			}
		}
		cursor.close();
		return counter;
	}

	/**
	 * Returns the number of location rows deleted.
	 */
	private static int forceCleanDataBase() {
		SQLiteDatabase db = DataBaseHelper.getDB();
		return db.delete("location", null, null);
	}

	/**
	 * Only latitude, longitude and description come from the JSON; every other field keeps the
	 * LocationDetails default. A missing or mistyped key throws JSONException before anything is
	 * inserted.
	 */
	private static void saveLocation(final JSONObject jsonObject)
			throws JSONException {
		final LocationDetails bd = new LocationDetails();
		bd.latitude = jsonObject.getDouble("latitude");
		bd.longitude = jsonObject.getDouble("longitude");
		bd.description = jsonObject
				.getString("description");
		insertNewLocation(bd);
	}
	
	/**
	 * Returns null when no card has this id. The two service-charge fields are read from columns
	 * crosswise, in the same pairing insertNewCard and updateCard use to write them, so both sides
	 * must change together.
	 */
	public static Card getCardFromDataBase(long cardId) {
		Card card = new Card();
		Cursor cursor;

		SQLiteDatabase database = DataBaseHelper.getDB();
		String whereClause = "_id = ?";
		String[] selectionArgs = {String.valueOf(cardId)};

		cursor = database.query("cards", null, whereClause,
				selectionArgs, null, null, null);

		if (cursor.moveToFirst()) {
			card._id = cursor
					.getLong(cursor
							.getColumnIndex("_id"));
			card.cardLastfour = cursor
					.getString(cursor
							.getColumnIndex("cardLastfour"));
			card.cardToken = cursor
					.getString(cursor
							.getColumnIndex("cardToken"));
			card.endDate = cursor
					.getString(cursor
							.getColumnIndex("endDate"));
			card.cardType = cursor
					.getInt(cursor
							.getColumnIndex("cardType"));
			card.cardName = cursor
					.getString(cursor
							.getColumnIndex("cardName"));
			card.cardId = cursor
					.getString(cursor
							.getColumnIndex("cardId"));
			card.email = cursor
					.getString(cursor
							.getColumnIndex("email"));
			card.serviceCharge = cursor
					.getString(cursor
							.getColumnIndex("serviceChargeType"));
			card.serviceChargeType = cursor
					.getString(cursor
							.getColumnIndex("serviceCharge"));

		} else {
			card = null;
		}
		cursor.close();

		return card;

	}
	
	/**
	 * Does not set lastUsedAt, so a new card sorts by null in getCardsLastUsed until updateCard
	 * runs.
	 */
	public static long insertNewCard(Card card) {

		SQLiteDatabase dataBase = DataBaseHelper.getDB();
		ContentValues cv = new ContentValues();
		cv.put("cardLastfour", card.cardLastfour);
		cv.put("cardToken",
				card.cardToken);
		cv.put("endDate", card.endDate);
		cv.put("cardType", card.cardType);
		cv.put("cardName", card.cardName);
		cv.put("cardId", card.cardId);
		cv.put("email", card.email);
		cv.put("serviceChargeType", card.serviceCharge);
		cv.put("serviceCharge", card.serviceChargeType);

		card._id = dataBase.insert("cards", null, cv);
		return card._id;
	}
	
	/**
	 * Rewrites every column for card._id and stamps lastUsedAt with the current local time. It
	 * returns card._id whatever the number of rows updated.
	 */
	public static long updateCard(Card card) {
		SQLiteDatabase dataBase = DataBaseHelper.getDB();
		ContentValues cv = new ContentValues();
		cv.put("cardLastfour", card.cardLastfour);
		cv.put("cardToken",
				card.cardToken);
		cv.put("endDate", card.endDate);
		cv.put("cardType", card.cardType);
		cv.put("cardName", card.cardName);
		cv.put("cardId", card.cardId);
		cv.put("email", card.email);
		cv.put("serviceChargeType", card.serviceCharge);
		cv.put("serviceCharge", card.serviceChargeType);
		cv.put("lastUsedAt", getDateTime());
		dataBase.update("cards", cv, "_id = ?",
				new String[] {String.valueOf(card._id)});
		return card._id;
	}
	
	/**
	 * Returns every card in storage order; the caller must close the cursor.
	 */
	public static Cursor getCards() {
		Cursor cursor;
		SQLiteDatabase dataBase = DataBaseHelper.getDB();
		cursor = dataBase.query("cards", null, null,
				null, null, null, null);

		return cursor;
	}
	
	/**
	 * Orders by lastUsedAt descending, most recent first. The fixed yyyy-MM-dd HH:mm:ss text
	 * format makes string order match time order. The caller must close the cursor.
	 */
	public static Cursor getCardsLastUsed() {
		Cursor cursor;
		SQLiteDatabase dataBase = DataBaseHelper.getDB();
		cursor = dataBase.query("cards", null, null,
				null, null, null, "lastUsedAt" + " desc, (CASE WHEN " 
						+ "lastUsedAt" + " IS NULL THEN 1 ELSE 0 END)"
						+ " desc");

		return cursor;

	}
	
	/**
	 * Formats the current time in the default time zone, with zero-padded fields so stored values
	 * sort as text.
	 */
	private static String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

}
