/*
 * Drives the booking screens end to end under Robolectric, the way a signed-in customer uses them,
 * and checks both what the screens show and what the booking leaves behind: the history and
 * location tables, the server's record, the reminder alarm and its notification. The static
 * helpers do the customer's actions. openBooking and askFare own the booking screen's lifecycle,
 * and askFare hands DestinationActivity's result back in the order Android uses. tapRow, position
 * and click find views by their text rather than by index. Each test signs in with its own number
 * first, and the last test calls Booking's cancel and live-window rules directly.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Consumer;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.services.ReminderService;

/** Booking a taxi, the destination first, the fare estimate; and the rules they rest on. */
public class BookingJobsTest extends AppTest {

    /** A search match as SearchActivity builds it from the server's findv1 reply. */
    private static LocationDetails match(String description, double lat, double lng, boolean houseRequired) {
        // Sets only the fields the booking screens read; houseRequired decides whether the booking
        // screen asks for a house number.
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = lat;
        place.longitude = lng;
        place.houseRequired = houseRequired;
        return place;
    }

    /**
     * houseRequired is true here, so booking from this place needs a house number first.
     */
    private static LocationDetails briggate() {
        return match("Briggate, Leeds, LS1 6HD", 53.7975, -1.5420, true);
    }

    /**
     * houseRequired is false, so this place can be booked as it is.
     */
    private static LocationDetails station() {
        return match("Leeds Station, New Station Street, LS1 4DY", 53.7955, -1.5479, false);
    }

    /** BookingActivity.show / HouseNumberActivity.show for a place tapped on Home or SearchActivity. */
    private static <T extends Activity> T open(Class<T> screen, LocationDetails place) {
        // The place travels as the "location_item" extra, which both screens read when they are
        // created.
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("location_item", place));
    }

    private static ActivityController<BookingActivity> openBooking(LocationDetails place) {
        // setup() takes the activity through create, start and resume. The controller is returned
        // so askFare can later stop and restart the same instance.
        ActivityController<BookingActivity> controller = Robolectric.buildActivity(BookingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class).putExtra("location_item", place)).setup();
        BookingActivity booking = controller.get();
        // Either view becoming visible shows the screen has finished its startup work, so callers
        // can act on it at once.
        waitFor(() -> booking.findViewById(R.id.lt_wait_bar).getVisibility() == View.VISIBLE
                || booking.findViewById(R.id.txt_wait_hint).getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * The fare button: DestinationActivity opens for a result over the stopped booking screen, the
     * customer chooses there, and the booking screen comes back with the result.
     */
    private static BookingActivity askFare(ActivityController<BookingActivity> controller, Consumer<DestinationActivity> choose) {
        BookingActivity booking = controller.get();
        booking.findViewById(R.id.fareEstimateButton).performClick();
        // The fare button may start DestinationActivity asynchronously, so this polls rather than
        // reading the queue straight away.
        waitFor(() -> shadowOf(booking).peekNextStartedActivityForResult() != null);
        IntentForResult asked = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(999, asked.requestCode);
        // Robolectric records the intent in both the for-result queue and the plain started queue.
        // Taking it from the plain queue as well means a later read of started activities won't
        // return this intent.
        assertEquals(asked.intent, shadowOf(booking).getNextStartedActivity());
        // Stopping the booking screen before the new screen starts matches how Android overlays
        // one activity with another.
        controller.pause().stop();
        DestinationActivity destination = start(DestinationActivity.class, asked.intent);
        choose.accept(destination);
        waitFor(destination::isFinishing);
        // The result is delivered after restart and start but before resume, as Android calls
        // onActivityResult before onResume. Delivering it after resume would test an order that
        // never happens on a device.
        controller.restart().start();
        shadowOf(booking).receiveResult(asked.intent, shadowOf(destination).getResultCode(), shadowOf(destination).getResultIntent());
        controller.resume();
        // Whatever the customer chose, the fare area must be showing once the result has been
        // handled.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.lyPayNormal).getVisibility());
        return booking;
    }

    private static String shown(Activity screen) {
        // Gathers all the window's text into one string, so tests can check addresses and times
        // with contains or a regex.
        return texts(screen.getWindow().getDecorView());
    }

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the id isn't a TextView, and NullPointerException if the
        // screen has no such view.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void enter(Activity screen, int id) {
        // Sends a key-down Enter event only, with no key-up, straight to the field's view.
        screen.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Passengers button, a row of the list; more than 4 asks for the larger car, answered "No" (keep). */
    private static void choosePassengers(BookingActivity booking, int row) {
        // Expects a list dialog and then the larger-car prompt, so only rows that give more than 4
        // passengers can be passed in.
        booking.findViewById(R.id.btn_passengers).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.img_minibus) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        // Polls once more so any work posted by the "No" click can run before the caller checks
        // the screen.
        waitFor(() -> true);
    }

    /** Types words into DestinationActivity's search, Enter, and taps the row that starts with the text. */
    private static void searchAndTap(DestinationActivity destination, String words, String row) {
        // Setting the text alone doesn't search; the Enter event starts the search.
        type(destination, R.id.etxt_searchField, words);
        enter(destination, R.id.etxt_searchField);
        tapRow(destination, row);
    }

    private static void tapRow(Activity screen, String row) {
        ListView list = screen.findViewById(android.R.id.list);
        // Search results can arrive after Enter, so this waits until a matching row exists, then
        // looks it up again to click it.
        waitFor(() -> position(list, row) >= 0);
        int at = position(list, row);
        // A fresh row view is built for the click, with the adapter's id for that position, as a
        // real tap would pass.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
    }

    private static int position(ListView list, String row) {
        // Rebuilds each row with getView and no recycled view, then compares its text by prefix.
        // The first matching row wins, and -1 means no adapter or no match.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).startsWith(row)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean click(View view, String label) {
        // Depth-first search for the first TextView, buttons included, whose text equals the label
        // exactly. Its performClick result is returned, so a matching view with no listener gives
        // false.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /** The booking's row in history, as My bookings reads it. */
    private static Booking lastBooking() {
        // Sorting by _id descending puts the newest history row first. The assert fails the test
        // if nothing has been stored yet.
        Cursor history = DataBaseHelper.getDB().query("history", new String[] {"_id"}, null, null, null, null, "_id DESC");
        assertTrue(history.moveToFirst());
        Booking booking = AmberDataHelper.getBookingFromDataBase(history.getLong(0));
        history.close();
        return booking;
    }

    @Test
    public void bookATaxiWithTheWheelsPassengersNoteAndHouseNumberAndPayCash() throws Exception {
        signIn("07700900901");
        BookingActivity booking = openBooking(briggate()).get();
        // Briggate requires a house number, so the field is shown.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.etxt_house_no).getVisibility());

        booking.findViewById(R.id.btn_book).performClick();
        // Booking with the house number empty marks the field red and opens no screen.
        assertEquals(R.drawable.bg_etxt_amber_red,
                shadowOf(booking.findViewById(R.id.etxt_house_no).getBackground()).getCreatedFromResId());
        assertNull(shadowOf(booking).getNextStartedActivity());

        type(booking, R.id.etxt_house_no, "12");
        choosePassengers(booking, 2);
        // List row 2 reads as 6 passengers, which is over 4, so the larger-car prompt appeared and
        // was answered "No".
        assertEquals("6", text(booking, R.id.numPassengers));
        booking.findViewById(R.id.btn_note).performClick();
        type(booking, R.id.etxt_notes, "Ring the bell");
        // After the 13-character note is typed, the counter reads 107.
        assertEquals("107", text(booking, R.id.txt_counter));
        booking.findViewById(R.id.ly_done).performClick();
        assertEquals("Note saved", text(booking, R.id.textButtonNote));
        ((WheelView) booking.findViewById(R.id.day)).setCurrentItem(1);
        ((WheelView) booking.findViewById(R.id.hour)).setCurrentItem(10);
        ((WheelView) booking.findViewById(R.id.mins)).setCurrentItem(3);
        // Day item 1 is tomorrow, and hour item 10 with minute item 3 must read as 10:15 on the
        // completion screen and in the stored time.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        booking.findViewById(R.id.btn_book).performClick();
        CompletionActivity done = next(booking, CompletionActivity.class);
        // The booking screen closes itself once the completion screen opens.
        assertTrue(booking.isFinishing());
        String completion = shown(done);
        assertTrue(completion, completion.contains("12, Briggate, Leeds\nLS1 6HD\n"
                + String.format("10:15 %1$td/%1$tm/%1$tY\n6 passengers", tomorrow)));

        Booking stored = lastBooking();
        // Only the first two characters of the customer reference are fixed.
        assertEquals("TX", stored.bookCustomerReference.substring(0, 2));
        assertEquals(String.format("%1$td/%1$tm/%1$tY 10:15", tomorrow),
                String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM", stored.bookingTime));
        assertEquals(1, AmberDataHelper.getActiveBookingAmount());
        // Looks the booking up on the server by its stored reference, so the call only succeeds if
        // the booking reached the server; the expected vehicleRegistration is "-1".
        assertEquals("-1", ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/retrievebookingreference",
                params("reference", stored.reference, "uuid", AmberApp.getSettings().obtainUuid(), "taxiCompanyId", "1"))
                .getString("vehicleRegistration"));
        // The pickup place is saved with the typed house number and a count of 1 after this single
        // booking.
        Cursor place = DataBaseHelper.getDB().query("location", new String[] {"house", "count"}, null, null, null, null, null);
        assertTrue(place.moveToFirst());
        assertEquals("12", place.getString(0));
        assertEquals(1, place.getInt(1));
        place.close();

        // The rate-us reminder: an alarm 10 minutes after the booking time starts ReminderService.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) done.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 600000 ms is the 10 minutes after the stored booking time.
        assertEquals(stored.bookingTime + 600000, alarm.getTriggerAtMs());
        // Firing the PendingIntent by hand stands in for the alarm going off; the started service
        // is then read from the application's queue.
        alarm.operation.send();
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderService.class.getName(), fired.getComponent().getClassName());
        // Robolectric doesn't run a started service by itself, so the test builds the
        // IntentService from the recorded intent and gives it one start command.
        Robolectric.buildIntentService(ReminderService.class, fired).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) done.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("How would you rate our service?", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens the app through SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bookWithTheDestinationFirst() throws Exception {
        signIn("07700900902");
        HouseNumberActivity house = open(HouseNumberActivity.class, briggate());
        // Register stays disabled until a house number has been typed.
        assertFalse(house.findViewById(R.id.btn_register).isEnabled());
        type(house, R.id.etxt_house_no, "7");
        house.findViewById(R.id.btn_register).performClick();
        DestinationActivity destination = next(house, DestinationActivity.class);

        searchAndTap(destination, "york station", "York Station");
        BookingActivity booking = next(destination, BookingActivity.class);
        // On this path the destination is known, so the screen must reach the wait-bar state, not
        // just the hint.
        waitFor(() -> booking.findViewById(R.id.lt_wait_bar).getVisibility() == View.VISIBLE);
        String screen = shown(booking);
        // The pickup carries house 7 from HouseNumberActivity, and the fare shows as a low-to-high
        // price range.
        assertTrue(screen, screen.matches("(?s).*7, Briggate, Leeds\nLS1 6HD\n.*York Station, Station Road\nYO24 1AB\n"
                + ".*£\\d+\\.\\d\\d - £\\d+\\.\\d\\d\n.*"));
        // The house number field is hidden because the number was given earlier.
        assertEquals(View.GONE, booking.findViewById(R.id.etxt_house_no).getVisibility());
        // The exact fare is read from the screen so the completion screen can be checked against
        // it.
        String fare = text(booking, R.id.txt_fare);

        booking.findViewById(R.id.btn_book).performClick();
        CompletionActivity done = next(booking, CompletionActivity.class);
        String completion = shown(done);
        assertTrue(completion, completion.contains("7, Briggate, Leeds\nLS1 6HD\n"));
        assertTrue(completion, completion.contains("York Station, Station Road\nYO24 1AB\n"));
        assertTrue(completion, completion.contains(fare));
    }

    @Test
    public void fareEstimateFromTheBookingScreenIsAskedAgainForMorePassengers() throws Exception {
        signIn("07700900903");
        // Saving Headingley as a known place makes it appear in DestinationActivity's list without
        // a search, so tapRow alone finds it.
        AmberDataHelper.addOrUpdateLocation(match("Headingley Stadium, St Michaels Lane, LS6 3BR", 53.8175, -1.5820, false));
        BookingActivity booking = askFare(openBooking(station()), destination -> tapRow(destination, "Headingley Stadium"));
        String fourSeats = text(booking, R.id.txt_fare);
        assertTrue(fourSeats, fourSeats.matches("£\\d+\\.\\d\\d - £\\d+\\.\\d\\d"));
        assertEquals("Headingley Stadium, St Michaels Lane", text(booking, R.id.txt_destination));
        booking.findViewById(R.id.fareInfoButton).performClick();
        // The fare info dialog repeats the quoted range exactly.
        assertEquals(fourSeats, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.exampleFare)).getText().toString());

        // Row 3 gives more passengers than row 2, above 4, and the fare must be quoted again. The
        // wait succeeds only once the text differs from the four-seat quote.
        choosePassengers(booking, 3);
        waitFor(() -> !text(booking, R.id.txt_fare).equals(fourSeats));
        assertTrue(text(booking, R.id.txt_fare).matches("£\\d+\\.\\d\\d - £\\d+\\.\\d\\d"));

        booking.findViewById(R.id.btn_book).performClick();
        CompletionActivity done = next(booking, CompletionActivity.class);
        assertTrue(shown(done).contains(text(booking, R.id.txt_fare)));
        // The stored booking keeps the fare text exactly as displayed.
        assertEquals(text(booking, R.id.txt_fare), lastBooking().fareEstimate);
    }

    @Test
    public void aFailedQuoteShowsFareUnavailableAndBookingGoesOn() throws Exception {
        signIn("07700900904");
        // The airport is an id-based pickup: the server has no coordinates to quote from.
        BookingActivity booking = askFare(openBooking(station()),
                destination -> searchAndTap(destination, "airport", "Leeds Bradford Airport"));
        // A failed quote leaves the fare-unavailable text in place of a price range, and the info
        // dialog then explains the error.
        assertEquals(booking.getString(R.string.fare_unavailable), text(booking, R.id.txt_fare));
        booking.findViewById(R.id.fareInfoButton).performClick();
        assertEquals(booking.getString(R.string.fare_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fareNote)).getText().toString());

        // Booking goes on without a fare, and that same text is stored as the fare estimate.
        booking.findViewById(R.id.btn_book).performClick();
        CompletionActivity done = next(booking, CompletionActivity.class);
        assertTrue(shown(done).contains("Leeds Bradford Airport"));
        assertTrue(shown(done), shown(done).contains(booking.getString(R.string.fare_unavailable)));
        assertEquals(booking.getString(R.string.fare_unavailable), lastBooking().fareEstimate);
    }

    @Test
    public void theWheelsSnapBackFromAPastTime() throws Exception {
        signIn("07700900905");
        // Local time is made 12:20, so that an hour earlier today is in the past and :35 is not.
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Picks a whole-minute offset that makes local time 740 minutes, which is 12:20. Adding
        // 720 before floorMod and subtracting after keeps it within ±12 hours. At UTC 09:05 that
        // is 740 − 545 = 195, so GMT+03:15; at UTC 22:00 it is −580, so GMT−09:40.
        int offset = Math.floorMod(740 - 60 * utc.get(Calendar.HOUR_OF_DAY) - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        // The default zone is restored even if the test fails, so later tests run in the real
        // zone.
        try {
            snapBack();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void snapBack() throws Exception {
        // The wheels open at today and the current hour and minute slot, which are read here as
        // the base.
        BookingActivity booking = openBooking(station()).get();
        WheelView day = booking.findViewById(R.id.day);
        WheelView hours = booking.findViewById(R.id.hour);
        WheelView mins = booking.findViewById(R.id.mins);
        int hour = hours.getCurrentItem();
        int slot = mins.getCurrentItem();
        assertEquals(0, day.getCurrentItem());

        // On today, an hour in the past is refused and the hour wheel snaps back to the current
        // hour.
        hours.setCurrentItem(hour - 1);
        assertEquals(hour, hours.getCurrentItem());

        // On tomorrow the earlier hour is allowed. Going back to today snaps both hour and minutes
        // to the current time.
        day.setCurrentItem(1);
        hours.setCurrentItem(hour - 1);
        assertEquals(hour - 1, hours.getCurrentItem());
        day.setCurrentItem(0);
        assertEquals(0, day.getCurrentItem());
        assertEquals(hour, hours.getCurrentItem());
        assertEquals(slot, mins.getCurrentItem());

        // A later slot of this hour is kept when the day comes back to today.
        mins.setCurrentItem(slot + 2);
        day.setCurrentItem(1);
        day.setCurrentItem(0);
        assertEquals(hour, hours.getCurrentItem());
        assertEquals(slot + 2, mins.getCurrentItem());
    }

    /**
     * Hour item 20 on day item 3 falls in the fully booked period, and the screen offers 02:00 as
     * the nearest free time.
     */
    @Test
    public void aFullyBookedTimeOpensFullyBookedWithTheNearestFreeTime() throws Exception {
        signIn("07700900906");
        BookingActivity booking = openBooking(station()).get();
        // The server stand-in is fully booked from 18:00 three days on until 02:00 the day after.
        ((WheelView) booking.findViewById(R.id.day)).setCurrentItem(3);
        ((WheelView) booking.findViewById(R.id.hour)).setCurrentItem(20);
        booking.findViewById(R.id.btn_book).performClick();
        FullyBookedActivity full = next(booking, FullyBookedActivity.class);
        assertEquals("02:00", text(full, R.id.tv_time));
        click(full.getWindow().getDecorView(), full.getString(R.string.ok));
        assertTrue(full.isFinishing());
        // Dismissing the fully booked screen with OK stores no booking. Hour item 17 is outside
        // the period, so the same screen then books normally.
        assertEquals(0, AmberDataHelper.getActiveBookingAmount());

        ((WheelView) booking.findViewById(R.id.hour)).setCurrentItem(17);
        booking.findViewById(R.id.btn_book).performClick();
        next(booking, CompletionActivity.class);
    }

    @Test
    public void aFailedBookingOpensTheErrorScreen() throws Exception {
        // Signed in on the phone only: the server does not know this customer.
        signIn("07700900907");
        // Changing the stored phone number after signing in leaves the app signed in, but with a
        // number the server rejects.
        AmberApp.getSettings().setPhoneNumber("07700900917");
        BookingActivity booking = openBooking(station()).get();
        booking.findViewById(R.id.btn_book).performClick();
        ErrorActivity error = next(booking, ErrorActivity.class);
        assertEquals("Please register your phone number first", text(error, R.id.text1));
        assertEquals(0, AmberDataHelper.getActiveBookingAmount());

        BookingActivity offline = openBooking(station()).get();
        // With no active network the booking fails before reaching the server: a toast says the
        // network is unavailable and the error screen shows the general booking error.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.findViewById(R.id.btn_book).performClick();
        error = next(offline, ErrorActivity.class);
        assertEquals(offline.getString(R.string.msg_newtwork_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(offline.getString(R.string.smth_wrong_booking), text(error, R.id.text1));
    }

    @Test
    public void cancellingAndTheLiveWindowFollowTheBookingTime() {
        long now = System.currentTimeMillis();
        long minute = 60000;
        // The static rule allows cancelling only a booking that isn't cancelled and is still in
        // the future, even one minute ahead.
        assertTrue(Booking.isCancelAllowed(now + minute, false));
        assertFalse(Booking.isCancelAllowed(now + minute, true));
        assertFalse(Booking.isCancelAllowed(now - minute, false));
        // The instance method behaves differently from the static one: a booking 20 minutes past
        // can still be cancelled until isCanceled is set.
        Booking passed = new Booking();
        passed.bookingTime = now - 20 * minute;
        assertTrue(passed.isCancelAllowed());
        passed.isCanceled = true;
        assertFalse(passed.isCancelAllowed());

        // The live window opens at the booking time and lasts at least 14 but under 16 minutes
        // after it.
        assertFalse(Booking.inLiveInterval(now + minute));
        assertTrue(Booking.inLiveInterval(now - minute));
        assertTrue(Booking.inLiveInterval(now - 14 * minute));
        assertFalse(Booking.inLiveInterval(now - 16 * minute));
    }
}
