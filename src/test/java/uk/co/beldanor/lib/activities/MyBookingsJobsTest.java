/*
 * Exercises the customer's bookings against a running test server. The `book` and `dispatch`
 * helpers create server-side bookings and car positions, and AmberDataHelper keeps the local
 * copies the screens read. Each test signs in with its own phone number so bookings stay separate,
 * then drives the screens through Robolectric shadows. Helper methods answer dialogs, long-press
 * list rows, read the visible text and inspect started intents. AsyncTask work and main-looper
 * time are waited for or advanced explicitly, so the order of `settle`, `idle` and `waitFor` calls
 * decides what the assertions see.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerList;

/** My bookings and details, cancel, delete from the history, track the car, calls. */
public class MyBookingsJobsTest extends AppTest {
    /**
     * The list row splits this description at its last comma into a title line and a postcode
     * line, as the expected text "Leeds Station, New Station Street\nLS1 4DY" shows.
     */
    private static final String STATION = "Leeds Station, New Station Street, LS1 4DY";
    /**
     * METRES_PER_DEGREE turns metres into degrees of latitude; for example 2 miles is 3218.688 m,
     * and 3218.688 / 111300 ≈ 0.0289°, so the car sits at about 53.8244.
     */
    private static final double LAT = 53.7955, LNG = -1.5479, METRES_PER_DEGREE = 111300;

    /** A booking made on the server as BookingActivity makes it, stored as the app stores the reply. */
    private static Booking book(long minutesFromNow) throws Exception {
        // The place carries the pickup time in `lastUsed`; 30 minutes ahead adds 1,800,000 ms to
        // the current clock.
        LocationDetails place = new LocationDetails();
        place.description = STATION;
        place.latitude = LAT;
        place.longitude = LNG;
        place.numberOfPassengers = 6;
        place.lastUsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + minutesFromNow * 60000));
        // Both calls run for their effect on `place` before the post parameters are built; the
        // strings they return are not kept here.
        place.getTitle(true);
        place.getSubTitle(true);
        // Posts to the same endpoint the app books with, so the reference and the customer
        // reference come from the server.
        JSONObject reply = ServerFacade.requestJson("private/mobileapp/bookv1", place.preparePostParams(null, null));
        // The whole reply is the failure message, so a refused booking shows the server's own
        // answer.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        Booking booking = new Booking();
        booking.reference = reply.getString("bookReference");
        booking.bookCustomerReference = reply.getString("bookCustomerReference");
        // The server returns the time as "dd/MM/yyyy HH:mm", so the stored `bookingTime` has no
        // seconds and may sit up to a minute before `lastUsed`.
        booking.bookingTime = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(reply.getString("bookTime")).getTime();
        booking.address = place.getTitle();
        booking.postCode = place.getSubTitle();
        booking.pickupLatitude = LAT;
        booking.pickupLongitude = LNG;
        booking.numberOfPassengers = place.numberOfPassengers;
        booking.paymentType = -1;
        booking.cardId = -1;
        // The place is saved before the booking that is inserted with it; `insertBookingItem`
        // fills in `booking._id`, which later lookups use.
        AmberDataHelper.addOrUpdateLocation(place);
        AmberDataHelper.insertBookingItem(booking, place);
        return booking;
    }

    /** The server's operator sends a car, at the given distance north of the pickup. */
    private static JSONObject dispatch(Booking booking, String car, double milesNorth) throws Exception {
        // The car's latitude is the pickup moved north by the mile count, converted as in
        // METRES_PER_DEGREE; longitude is unchanged, so distance depends only on `milesNorth`.
        return ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "dispatch", params("reference",
                booking.reference, "vehicleRegistration", car,
                "latitude", String.valueOf(LAT + milesNorth * 1609.344 / METRES_PER_DEGREE),
                "longitude", String.valueOf(LNG)));
    }

    private static BookingDetailsActivity details(Booking booking) {
        // The booking is passed as the "booking_item" extra, as the list passes it when a row is
        // tapped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailsActivity.class);
        intent.putExtra("booking_item", booking);
        return start(BookingDetailsActivity.class, intent);
    }

    /** Waits until no AsyncTask runs and their results have reached the screen. */
    private static void settle() {
        // Only AsyncTask's shared thread pool is watched; work sent to other executors is not
        // waited for.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Answers the patterns.Dialog the screen opened for result, as the user would. */
    private static Dialog answer(Activity from, boolean ok) {
        // Takes the pending for-result request; the next line checks that the same intent heads
        // the started queue and removes it there too, so later `getNextStartedActivity` calls do
        // not see it.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(request, shadowOf(from).getNextStartedActivity());
        Dialog dialog = start(Dialog.class, request);
        // The dialog screen is started from the captured intent and its OK or Cancel button is
        // clicked, which must finish it.
        dialog.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's result code is handed back to the calling screen with no data, which
        // triggers its `onActivityResult`.
        shadowOf(from).receiveResult(request, shadowOf(dialog).getResultCode(), null);
        return dialog;
    }

    private static ListView rows(MyBookingsActivity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        // Robolectric does not lay out a ListView by itself; populating creates the row views, so
        // `getChildAt` and `texts` work on them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Long press on a row, Delete in the action mode, OK in the confirmation. */
    private static void delete(MyBookingsActivity screen, int position) {
        ListView list = rows(screen);
        // The long-press listener is called directly with the row's view and id; this opens the
        // screen's action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        // `mMode` is the action mode opened by the long press; its first item must be Delete.
        Menu menu = screen.mMode.getMenu();
        assertEquals("Delete", menu.getItem(0).getTitle());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // Deleting always first asks "delete now"; `ok` confirms it, and any later dialog (cancel
        // or cannot cancel) comes after.
        assertEquals(screen.getString(R.string.lb_delete_now), alertTitle());
        ok();
    }

    private static String alertTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static void ok() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the positive button of the newest alert. Resetting clears the record, so a later
        // `getLatestAlertDialog` reports only dialogs opened after this point.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        // Runs the work the click posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCall(Activity from, int number) {
        // Consumes the next started intent, so each call is checked once and in order.
        Intent call = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + from.getString(number), call.getDataString());
    }

    private static View withText(View view, String text) {
        // `contentEquals` compares any CharSequence, so styled text matches too. The search is
        // depth-first and returns the first match, or null when no TextView holds exactly this
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String shown(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(TrackMyCarActivity track, String name) throws Exception {
        return (List<Marker>) field(track, name);
    }

    /** A private field: the map API gives no way to read markers back. */
    private static Object field(Object owner, String name) throws Exception {
        // `getDeclaredField` looks only at the object's own runtime class; a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Cancelled bookings are listed after live ones, and the details screen picks up a dispatched
     * car on its next refresh.
     */
    @Test
    public void myBookingsListsLiveOnesFirstAndDetailsShowTheCarOnceDispatched() throws Exception {
        signIn("07700910001");
        Booking later = book(60);
        Booking booked = book(30);
        // The later booking is cancelled only locally, so it must appear second with the cancelled
        // label even though the server still holds it.
        AmberDataHelper.markBookingCanceled(later._id);
        HomeActivity home = start(HomeActivity.class, null);
        DrawerList drawer = home.findViewById(R.id.left_drawer);
        // Item 3 is the My bookings entry.
        drawer.performItemClick(null, 3, 3); // My bookings
        MyBookingsActivity screen = next(home, MyBookingsActivity.class);
        ListView list = rows(screen);
        // Two rows are shown, and the row at position 0 is the earlier, still live booking.
        assertEquals(2, list.getCount());
        assertEquals("Leeds Station, New Station Street\nLS1 4DY\n" + UiUtils.formatBookingTime(booked.bookingTime) + "\n",
                texts(list.getChildAt(0)));
        assertTrue(texts(list.getChildAt(1)).endsWith("\n" + screen.getString(R.string.lb_canceled) + "\n"));

        shadowOf(list).performItemClick(0);
        BookingDetailsActivity details = next(screen, BookingDetailsActivity.class);
        // The details screen loads the booking status in the background; settling first makes
        // "Pending" the result of that load.
        settle();
        String expected = "Leeds Station, New Station Street\nLS1 4DY\nReference\n" + booked.bookCustomerReference
                + "\nBooked for\n" + UiUtils.convertDate(booked.bookingTime, details) + "\nCar\nPending\n6 passengers\n";
        assertTrue(shown(details), shown(details).contains(expected));

        assertEquals(1, dispatch(booked, "YK10 JOB", 2).getInt("success"));
        // 58 seconds of main-looper time pass without a refresh; two more, 60 in all, bring the
        // registration in. The screen therefore refreshes no sooner than a minute after opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertTrue(shown(details).contains("\nCar\nPending\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> shown(details).contains("\nCar\nYK10 JOB\n"));
        // The refresh also writes the registration to the local booking.
        assertEquals("YK10 JOB", AmberDataHelper.getBookingFromDataBase(booked._id).vehicleRegistration);
    }

    /**
     * A cancel from the details and one from the list both reach the server; the server then
     * refuses to dispatch.
     */
    @Test
    public void cancelOnTheServerFromTheDetailsOrFromMyBookings() throws Exception {
        signIn("07700910002");
        Booking first = book(30);
        BookingDetailsActivity details = details(first);
        details.findViewById(R.id.btn_cancel).performClick();
        // The cancel button opens the patterns.Dialog screen for result; its title and "No"/"Yes"
        // buttons are checked after it has been answered.
        Dialog dialog = answer(details, true);
        assertEquals(details.getString(R.string.dlg_title_cancel_booking), dialog.getTitle());
        assertTrue(shown(dialog).contains(details.getString(R.string.msg_your_booking_will_be_cancelled) + "\nNo\nYes\n"));
        // The stamp appears when the cancel request's result reaches the screen, so this waits for
        // it rather than settling.
        waitFor(() -> details.findViewById(R.id.img_stamp_cancel).getVisibility() == View.VISIBLE);
        assertTrue(shown(details).contains(details.getString(R.string.msg_booking_has_been_canceled)));
        assertEquals(View.GONE, details.findViewById(R.id.btn_where_is).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_cancel).getVisibility());
        assertTrue(AmberDataHelper.getBookingFromDataBase(first._id).isCanceled);
        assertEquals(0, AmberDataHelper.getActiveBookingAmount());
        // A success of 0 from `dispatch` shows the server now holds the booking as cancelled.
        assertEquals(0, dispatch(first, "YK10 CNL", 1).getInt("success"));

        Booking second = book(45);
        MyBookingsActivity screen = start(MyBookingsActivity.class, null);
        // A live booking deleted from the list first needs a server cancel. After "delete now", a
        // cancel confirmation follows and is accepted here.
        delete(screen, 0);
        assertEquals(screen.getString(R.string.dlg_title_cancel_booking), alertTitle());
        ok();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.title_booking_cancelled), alertTitle());
        // One row is left, the first booking, which was cancelled but not deleted; the second one
        // is gone from the database.
        assertEquals(1, rows(screen).getCount());
        assertNull(AmberDataHelper.getBookingFromDataBase(second._id));
        assertEquals(0, dispatch(second, "YK10 CNL", 1).getInt("success"));

        // Back while the request runs: the booking is still cancelled, and the closed screen opens no dialog.
        Booking third = book(50);
        MyBookingsActivity closing = start(MyBookingsActivity.class, null);
        delete(closing, 0);
        // Clicks OK by hand instead of calling `ok`, so the looper is not idled. `runOneTask` then
        // runs a single posted task before Back closes the screen mid-request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).runOneTask();
        closing.onBackPressed();
        settle();
        // The closed screen must not show the "booking cancelled" alert, yet the booking is still
        // deleted locally and cancelled on the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(AmberDataHelper.getBookingFromDataBase(third._id));
        assertEquals(0, dispatch(third, "YK10 CNL", 1).getInt("success"));
    }

    /**
     * Declining either confirmation keeps the booking; a server refusal opens the error screen and
     * leaves the local booking as it was.
     */
    @Test
    public void cancelRefusalsAndDeclines() throws Exception {
        signIn("07700910003");
        Booking booking = book(30);
        MyBookingsActivity screen = start(MyBookingsActivity.class, null);
        delete(screen, 0);
        // The negative button on the cancel confirmation leaves the row in the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(1, rows(screen).getCount());

        BookingDetailsActivity details = details(booking);
        details.findViewById(R.id.btn_cancel).performClick();
        // Declining the patterns.Dialog sends no cancel, so the local flag stays false.
        answer(details, false);
        assertFalse(AmberDataHelper.getBookingFromDataBase(booking._id).isCanceled);

        // The office cancels it first: the server refuses the app's cancel with its description.
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/cancelbooking",
                params("reference", booking.reference, "uuid", "office", "taxiCompanyId", "1"));
        details.findViewById(R.id.btn_cancel).performClick();
        answer(details, true);
        // The server's description is shown on the error screen and the details screen finishes.
        // The error screen hides the call button and the second text line.
        ErrorActivity error = next(details, ErrorActivity.class);
        assertTrue(details.isFinishing());
        assertTrue(shown(error).contains("This booking is already cancelled\n"));
        assertEquals(View.GONE, error.findViewById(R.id.btn_call).getVisibility());
        assertEquals(View.GONE, error.findViewById(R.id.text2).getVisibility());
        assertFalse(AmberDataHelper.getBookingFromDataBase(booking._id).isCanceled);
    }

    /**
     * Checks the window used in the delete test: a booking counts as live from its start time
     * until about 15 minutes later (14 minutes ago is in, 16 is out, 1 minute ahead is not yet).
     * Cancel is allowed only for a future time with a false second argument.
     */
    @Test
    public void liveWindowAndCancelRules() {
        long now = System.currentTimeMillis(), minute = 60000;
        assertTrue(Booking.inLiveInterval(now - 14 * minute));
        assertFalse(Booking.inLiveInterval(now - 16 * minute));
        assertFalse(Booking.inLiveInterval(now + minute));
        assertTrue(Booking.isCancelAllowed(now + minute, false));
        assertFalse(Booking.isCancelAllowed(now + minute, true));
        assertFalse(Booking.isCancelAllowed(now - minute, false));
    }

    @Test
    public void deleteFromTheHistoryAsksFirstInsideTheLiveInterval() throws Exception {
        signIn("07700910004");
        // Four minutes ago lies inside the 15-minute live window, so this booking cannot be
        // cancelled any more.
        Booking live = book(-4);
        Booking past = new Booking();
        past.address = "Briggate, Leeds";
        past.reference = "PAST";
        // An hour old, outside the live window, and never sent to the server; "PAST" is only a
        // local reference.
        past.bookingTime = System.currentTimeMillis() - 60 * 60000;
        LocationDetails briggate = new LocationDetails();
        briggate.description = "Briggate, Leeds, LS1 6HD";
        AmberDataHelper.addOrUpdateLocation(briggate);
        AmberDataHelper.insertBookingItem(past, briggate);
        MyBookingsActivity screen = start(MyBookingsActivity.class, null);
        assertEquals(2, rows(screen).getCount());

        // The past booking is listed second; deleting it asks only "delete now" and then shows a
        // toast.
        delete(screen, 1);
        assertEquals(screen.getString(R.string.msg_booking_has_been_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(AmberDataHelper.getBookingFromDataBase(past._id));
        assertEquals(1, rows(screen).getCount());

        delete(screen, 0);
        // For the live booking a second alert follows, with the cannot-cancel title. The row stays
        // until that alert is accepted.
        assertEquals(screen.getString(R.string.lb_cannot_cancel), alertTitle());
        assertEquals(1, rows(screen).getCount());
        ok();
        assertEquals(0, rows(screen).getCount());
        assertEquals(0, AmberDataHelper.getActiveBookingAmount());
        assertEquals(1, dispatch(live, "YK10 DEL", 1).getInt("success")); // not cancelled on the server
    }

    /**
     * The tracking screen shows distance and arrival time, places taxi and pickup markers, and
     * polls the car every ten seconds.
     */
    @Test
    public void trackTheDispatchedCarEveryTenSeconds() throws Exception {
        signIn("07700910005");
        Booking booking = book(20);
        dispatch(booking, "YK10 TRK", 2);
        BookingDetailsActivity details = details(booking);
        details.findViewById(R.id.btn_where_is).performClick();
        TrackMyCarActivity track = next(details, TrackMyCarActivity.class);
        // 2 miles is past the 1.2-mile step table, so the time is 2 / 0.5 = 4 minutes.
        waitFor(() -> shown(track).contains("Distance:\n 2.0MILES\nArrives in:\n 04MIN\n"));
        // Each marker list is read from a private field, and its first element is used.
        Marker taxi = markers(track, "mMarkersTaxi").get(0);
        Marker pickup = markers(track, "mMarkersPicUps").get(0);
        assertEquals("Your taxi (ref. " + booking.bookCustomerReference + ")", field(taxi, "title"));
        // The taxi marker sits where `dispatch` put the car, 53.7955 + 0.0289°, within 1e-6.
        assertEquals(LAT + 2 * 1609.344 / METRES_PER_DEGREE, taxi.getPosition().latitude, 1e-6);
        assertTrue((Boolean) field(taxi, "visible") && (Boolean) field(pickup, "visible"));
        assertEquals("Leeds Station, New Station Street, LS1 4DY", field(pickup, "title"));
        assertEquals(LAT, pickup.getPosition().latitude, 1e-9);

        dispatch(booking, "YK10 TRK", 5);
        // Ten seconds of main-looper time trigger the next poll; 5 miles gives 5 / 0.5 = 10
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> shown(track).contains(" 5.0MILES\nArrives in:\n 10MIN\n"));
    }

    /**
     * Tracking with no booking shows a no-active-bookings alert. A booking with no car shows one
     * waiting alert and dashes, and the arrival time follows the distance in steps.
     */
    @Test
    public void trackScreenDialogsAndEtaSteps() throws Exception {
        signIn("07700910006");
        TrackMyCarActivity track = start(TrackMyCarActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(track.getString(R.string.msg_no_active_bookings), alertTitle());
        ShadowAlertDialog.reset();

        Booking booking = book(10);
        // Refreshing twice through the options item must not stack the waiting-for-dispatch alert,
        // as the count of showing dialogs below checks.
        for (int refresh = 0; refresh < 2; refresh++) {
            ShadowAlertDialog.reset();
            track.onOptionsItemSelected(new RoboMenuItem(android.R.id.content));
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        assertEquals(track.getString(R.string.lb_waiting_for_dispatch), alertTitle());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
        // Without a car the distance and arrival fields show "-".
        assertTrue(shown(track), shown(track).contains("\n-\n-\n"));

        // 0/2/4/6 minutes up to 1.2 miles, then miles / 0.5 (1.3 miles: 2.6 minutes); dashes past 500 miles.
        double[] miles = {0.04, 0.2, 0.5, 1.0, 1.3, 600};
        // This local array hides the `shown` method only as a variable; `shown(track)` inside the
        // loop still calls the method, because Java keeps method and variable names apart. 1.3
        // miles gives 1.3 / 0.5 = 2.6, shown as 03.
        String[] shown = {" 0.0MILES\nArrives in:\n 00MIN", " 0.2MILES\nArrives in:\n 02MIN", " 0.5MILES\nArrives in:\n 04MIN",
                " 1.0MILES\nArrives in:\n 06MIN", " 1.3MILES\nArrives in:\n 03MIN", "\n-\n"};
        for (int i = 0; i < miles.length; i++) {
            dispatch(booking, "YK10 ETA", miles[i]);
            track.onOptionsItemSelected(new RoboMenuItem(android.R.id.content));
            String expected = shown[i];
            // Each step is copied to an effectively final local, because the lambda cannot capture
            // the loop's changing index.
            waitFor(() -> shown(track).contains(expected));
        }
    }

    /**
     * Each call entry starts ACTION_CALL to the number held in the string resources.
     */
    @Test
    public void callsGoToTheNumbersInTheSettings() throws Exception {
        signIn("07700910007");
        MyBookingsActivity screen = start(MyBookingsActivity.class, null);
        DrawerList drawer = screen.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 6, 6); // Call the office
        assertCall(screen, R.string.support_num);
        drawer.performItemClick(null, 2, 2); // Call the driver
        assertCall(screen, R.string.driver_num);

        // The error screen is opened with its call button shown, so its call can be checked.
        ErrorActivity.show(screen, screen.getString(R.string.smth_wrong), true, false);
        ErrorActivity error = next(screen, ErrorActivity.class);
        error.findViewById(R.id.btn_call).performClick();
        assertCall(error, R.string.support_num);

        TrackMyCarActivity track = start(TrackMyCarActivity.class, null);
        // The track screen's call button is found by its label, since the test locates it by
        // visible text.
        withText(track.getWindow().getDecorView(), track.getString(R.string.call_driver)).performClick();
        assertCall(track, R.string.driver_num);

        BookingDetailsActivity details = details(book(30));
        View call = withText(details.getWindow().getDecorView(), details.getString(R.string.call_amber));
        call.performClick();
        // Declining the confirmation starts no call, and `answer` has already consumed the
        // dialog's own intent, so the queue is empty.
        answer(details, false);
        assertNull(shadowOf(details).getNextStartedActivity());
        call.performClick();
        Dialog dialog = answer(details, true);
        assertEquals(details.getString(R.string.lb_make_a_call), dialog.getTitle());
        assertCall(details, R.string.support_num);
    }
}
