/*
 * Tests AmberDataHelper's booking and location storage under Robolectric. The place helper saves a
 * location, and the booking helper builds an unsaved booking timed relative to now. The tests
 * insert bookings against a saved place, then read counts and rows back through the helper or
 * straight from DataBaseHelper's location table.
 */
package uk.co.beldanor.lib.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.beldanor.lib.Reset;
import uk.co.beldanor.lib.db.entities.Booking;

@RunWith(RobolectricTestRunner.class)
public class AmberDataHelperTest {

    /**
     * The row counts asserted below assume that no rows are left over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        Reset.singletons();
    }

    private static LocationDetails place(long pickupId, String description) {
        LocationDetails place = new LocationDetails();
        place.bookPickupId = pickupId;
        place.description = description;
        place.latitude = 53.8;
        place.longitude = -1.5;
        AmberDataHelper.addOrUpdateLocation(place);
        return place;
    }

    private static Booking booking(long minutesFromNow) {
        Booking booking = new Booking();
        booking.address = "1 High Street, Leeds";
        booking.reference = "REF" + minutesFromNow;
        // Negative minutes mean the past: booking(-10) is timed ten minutes ago and has the
        // reference "REF-10".
        booking.bookingTime = System.currentTimeMillis() + minutesFromNow * 60000L;
        booking.numberOfPassengers = 2;
        return booking;
    }

    /**
     * A booking ten minutes old is active and one sixteen minutes old is not, so the live window
     * ends between those ages. Cancelling then drops the booking from both the count and the
     * cursor.
     */
    @Test
    public void activeBookingsFollowTheLiveWindowAndCancellation() {
        LocationDetails pickup = place(7, "1 High Street, Leeds, LS1 1AA");
        Booking live = booking(-10);
        AmberDataHelper.insertBookingItem(live, pickup);
        AmberDataHelper.insertBookingItem(booking(-16), pickup);

        assertEquals(1, AmberDataHelper.getActiveBookingAmount());
        Cursor active = AmberDataHelper.getActiveBookings();
        assertEquals(1, active.getCount());
        active.moveToFirst();
        assertEquals("REF-10", active.getString(active.getColumnIndex("reference")));
        active.close();

        AmberDataHelper.markBookingCanceled(live._id);
        assertEquals(0, AmberDataHelper.getActiveBookingAmount());
        active = AmberDataHelper.getActiveBookings();
        assertEquals(0, active.getCount());
        active.close();
        assertEquals(true, AmberDataHelper.getBookingFromDataBase(live._id).isCanceled);
    }

    @Test
    public void usingAPlaceAgainCountsItOnceAndCleaningDropsTheLeastUsed() {
        // Pickup id n is saved n times. Seven rows rather than 28 show that a repeat save updates
        // the existing row.
        for (int id = 1; id <= 7; id++) {
            for (int use = 0; use < id; use++) {
                place(id, "Place " + id);
            }
        }
        Cursor all = DataBaseHelper.getDB().query("location", null, null, null, null, null, null);
        assertEquals(7, all.getCount());
        all.close();

        // Counts are now 1, 2, 3, 4, 5, 6 and 8: the cut-off is the sixth count, 2.
        assertEquals(1, AmberDataHelper.tryCleanDB());
        // The last row by count descending is id 2, so tryCleanDB removed only id 1.
        Cursor kept = DataBaseHelper.getDB().query("location", new String[] {"bookPickupId"},
                null, null, null, null, "count DESC");
        assertEquals(AmberDataHelper.MAX_ROWS + 1, kept.getCount());
        kept.moveToLast();
        assertEquals(2, kept.getLong(0));
        kept.close();
    }
}
