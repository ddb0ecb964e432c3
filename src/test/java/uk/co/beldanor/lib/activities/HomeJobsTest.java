/*
 * Robolectric tests that drive the home screen and its pickup search against a live test server,
 * and check how the data helper counts repeated places. Each test signs in, stores places through
 * place(), can set the device position through fix(), and then opens home through the splash
 * screen. Saved places are listed in the order the test expects, and the wait wheel shows the
 * server's zone wait time. Long-press selection deletes places, a pickup search goes on to the
 * destination or house-number screen, and an offline home shows a toast each minute. ServerFacade
 * calls book, dispatch and cancel the shared test car, so a test that moves the car also sends it
 * away again at the end.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.todddavies.components.progressbar.ProgressWheel;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.BuildConfig;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.view.SearchEditText;

/** Home with saved places and the wait, removing places, the pickup search. */
@Config(qualifiers = "h800dp")
public class HomeJobsTest extends AppTest {

    /**
     * Stores a place and returns it after addOrUpdateLocation has run on it. The ids are optional,
     * but when any are given the first three are read as pickup id, post-code company id and grid
     * id. One or two ids throw ArrayIndexOutOfBoundsException, and any after the third are
     * ignored. Storing the same place again updates its row and raises its count instead of adding
     * a row, as the last test shows.
     */
    private static LocationDetails place(String description, double latitude, double longitude, long... ids) {
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = latitude;
        place.longitude = longitude;
        if (ids.length > 0) {
            place.bookPickupId = ids[0];
            place.bookPostCodeTaxiCompanyId = ids[1];
            place.teleAtlasId = ids[2];
        }
        AmberDataHelper.addOrUpdateLocation(place);
        return place;
    }

    /**
     * Sets the GPS provider's last known location on the shadow LocationManager, so the home
     * screen reads these coordinates as the device position.
     */
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Starts the app through its launcher intent, so startup runs through SplashActivity as it
     * does on a device, then waits for the HomeActivity the splash screen opens.
     */
    private static HomeActivity home() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return next(start(SplashActivity.class, launcher), HomeActivity.class);
    }

    /** The text the wait wheel draws. */
    private static String wheel(HomeActivity home) {
        // The wheel keeps its drawn text in a private field named "text", so it is read by
        // reflection. A missing field or a refused access is turned into an AssertionError, which
        // fails the test.
        try {
            Field text = ProgressWheel.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(home.findViewById(R.id.timer_average_wait));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The pairs alternate key and value and go through params(); the value of the named key is
     * read from the JSON reply.
     */
    private static String serverCall(ServerFacade.StoreMethod method, String path, String key, String... pairs) throws Exception {
        return ServerFacade.requestJson(method, path, params(pairs)).getString(key);
    }

    @Test
    public void homeListsSavedPlacesNearestFirstWithTheWaitRefreshedEachMinute() throws Exception {
        String telephone = "07700900601";
        signIn(telephone);
        place("Roundhay Park, Mansion Lane, LS8 2HH", 53.8390, -1.4990);
        // These two places have no coordinates, only the three pickup ids, so their position has
        // to come from the favourites update that home runs.
        LocationDetails airport = place("Leeds Bradford Airport, Yeadon, LS19 7TU", 0, 0, 1001, 501, 70001);
        place("Leeds Bus Station, Dyer Street, LS2 7HR", 0, 0, 1002, 502, 70002);
        // Storing the same place three times gives it a use count of 3.
        for (int use = 0; use < 3; use++) {
            place("Elland Road Stadium, Elland Road, LS11 0ES", 53.7778, -1.5721);
        }
        // These strings are the same coordinates given to fix(), so the server is asked about the
        // spot where the phone is.
        String lat = "53.836", lng = "-1.508";
        fix(53.836, -1.508);
        String uuid = AmberApp.getSettings().obtainUuid();
        // Books for one hour ahead (3600000 ms), in the server's "yyyy-MM-dd HH:mm:ss" format.
        String hour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
        String[] booking = {"telephone", telephone, "uuid", uuid, "taxiCompanyId", "1", "bookTime", hour};
        String reference = serverCall(ServerFacade.StoreMethod.POST, "private/mobileapp/bookv1", "bookReference", booking);
        // Dispatch puts the test car at the customer's position, which ties it up while the wait
        // is first read.
        ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "dispatch", params("reference", reference,
                "vehicleRegistration", "9A TEST", "latitude", lat, "longitude", lng));

        // The wait is zero-padded to two digits to match the wheel's text, so a wait of 7 becomes
        // "07".
        String wait = String.format("%02d", Integer.parseInt(serverCall(ServerFacade.StoreMethod.GET,
                "private/mobileapp/zoneinfov1", "waitTime", "taxiCompanyId", "1", "latitude", lat, "longitude", lng)));

        HomeActivity home = home();
        ListView list = home.findViewById(android.R.id.list);
        // Waits for both the list and the wheel, because the favourites update and the wait
        // request finish separately.
        waitFor(() -> texts(list).startsWith("Roundhay Park") && wheel(home).equals(wait));
        // Each row shows the description split into two lines at its last comma, so "Roundhay
        // Park, Mansion Lane, LS8 2HH" becomes "Roundhay Park, Mansion Lane\nLS8 2HH\n".
        assertEquals("Roundhay Park, Mansion Lane\nLS8 2HH\nLeeds Bus Station, Dyer Street\nLS2 7HR\n"
                + "Elland Road Stadium, Elland Road\nLS11 0ES\nLeeds Bradford Airport, Yeadon\nLS19 7TU\n", texts(list));
        // The favourites update dialog was shown, and by now it has been dismissed.
        assertEquals("Updating your favourites ...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // The airport was answered as an OS grid reference: it lies by the airport now.
        LocationDetails stored = AmberDataHelper.getPlaceFromDatabase(airport._id);
        // A tolerance of 0.0005 degrees allows for rounding in the converted coordinates.
        assertEquals(53.8638, stored.latitude, 0.0005);
        assertEquals(-1.6594, stored.longitude, 0.0005);
        assertEquals(View.GONE, home.findViewById(R.id.ly_wait).getVisibility());

        // The car at the customer's door comes free: the next minute's refresh shows the shortest wait.
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/cancelbooking",
                params("reference", reference, "uuid", uuid, "taxiCompanyId", "1"));
        // Moves the main looper 59 seconds on, so the next refresh, which asks again once
        // cancelling has freed the car, falls inside the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        waitFor(() -> wheel(home).equals("04"));
        // The test car is sent to a booking for good, out of later tests' way.
        ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "dispatch", params("reference",
                serverCall(ServerFacade.StoreMethod.POST, "private/mobileapp/bookv1", "bookReference", booking),
                "vehicleRegistration", "9A TEST"));
    }

    /**
     * Long-pressing selects a row and a second long press clears it. Deleting through the action
     * mode removes only the selected rows and closes the mode.
     */
    @Test
    public void longPressSelectsAndDeleteRemovesThePlaces() throws Exception {
        signIn("07700900602");
        place("Leeds Station, New Station Street, LS1 4DY", 53.7955, -1.5479);
        place("Trinity Leeds, Albion Street, LS1 5AT", 53.7962, -1.5447);
        place("Royal Armouries, Armouries Drive, LS10 1LT", 53.7918, -1.5321);
        HomeActivity home = home();
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        // Captures the middle row's text before selection, because that is the one row deselected
        // and so the only one left after deleting.
        String kept = texts(list.getChildAt(1));
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performLongClick();
        list.getChildAt(2).performLongClick();
        assertEquals("3 Selected", home.mMode.getTitle());
        // A second long press on a selected row deselects it, so the count drops from 3 to 2.
        list.getChildAt(1).performLongClick();
        assertEquals("2 Selected", home.mMode.getTitle());

        Menu menu = home.mMode.getMenu();
        assertEquals("Delete", menu.getItem(0).getTitle());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("2 places deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(kept, texts(list));
        // The activity clears mMode once the delete has closed the action mode.
        assertEquals(null, home.mMode);
    }

    @Test
    public void bookOnHomeSearchesThePickupAndGoesOnAsASavedPlaceDoes() throws Exception {
        signIn("07700900603");
        place("Leeds Station, New Station Street, LS1 4DY", 53.7955, -1.5479);
        HomeActivity home = home();
        waitFor(() -> ((ListView) home.findViewById(android.R.id.list)).getChildCount() == 1);
        ArrayList<View> book = new ArrayList<>();
        // The booking button is found by its text, because the test holds no id for it.
        home.getWindow().getDecorView().findViewsWithText(book, "Book from a new address", View.FIND_VIEWS_WITH_TEXT);
        book.get(0).performClick();

        SearchActivity search = next(home, SearchActivity.class);
        ListView list = search.getListView();
        // Before any query, the search list shows the saved places.
        waitFor(() -> texts(list).equals("Leeds Station, New Station Street\nLS1 4DY\n"));
        SearchEditText field = search.findViewById(R.id.etxt_searchField);
        field.setText("headrow");
        // Enter on the search field runs the query.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> texts(list).contains("Town Hall"));
        assertEquals("The Headrow, Leeds\nLS1 8EQ\nLeeds Town Hall, The Headrow\nLS1 3AD\n", texts(list));

        // As from home (book_with_destination): a pickup needing a house number asks for it first.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent to = shadowOf(search).getNextStartedActivity();
        assertEquals(DestinationActivity.class.getName(), to.getComponent().getClassName());
        assertEquals("Leeds Town Hall, The Headrow, LS1 3AD",
                to.<LocationDetails>getParcelableExtra("pickupLocation").description);
        // The Headrow is a street with no house number, so picking it opens the house-number
        // screen with houseRequired set.
        list.performItemClick(list.getChildAt(0), 0, 0);
        to = shadowOf(search).getNextStartedActivity();
        assertEquals(HouseNumberActivity.class.getName(), to.getComponent().getClassName());
        assertTrue(to.<LocationDetails>getParcelableExtra("location_item").houseRequired);

        // A query with no results opens the error screen with the no-location message.
        field.setText("nowhere lane");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ErrorActivity error = next(search, ErrorActivity.class);
        assertTrue(texts(error.getWindow().getDecorView()).contains(error.getString(R.string.lb_no_location)));
    }

    @Test
    public void withoutPlacesHomeOpensTheSearchAndWithoutAFixPlacesGoByUse() throws Exception {
        signIn("07700900604");
        HomeActivity empty = home();
        SearchActivity search = next(empty, SearchActivity.class);
        assertEquals(false, search.getIntent().getBooleanExtra("favs", true));
        // Not asked again once the location client connects.
        waitFor(() -> true);
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertEquals(null, search.getListView().getAdapter());

        place("Kirkgate Market, Vicar Lane, LS2 7HY", 53.7970, -1.5400);
        place("Royal Armouries, Armouries Drive, LS10 1LT", 53.7918, -1.5321);
        // Added twice, so the Royal Armouries count is 2; it is listed above Kirkgate Market,
        // whose count is 1.
        place("Royal Armouries, Armouries Drive, LS10 1LT", 53.7918, -1.5321);
        HomeActivity home = home();
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Royal Armouries, Armouries Drive\nLS10 1LT\nKirkgate Market, Vicar Lane\nLS2 7HY\n", texts(list));
        // Here the wait layout is visible and the picker bar is hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ly_wait).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ly_picker_bar).getVisibility());
    }

    /**
     * With no active network, resuming home gives one network-unavailable toast per minute.
     */
    @Test
    public void offlineTheWaitIsAskedOnceAMinuteAfterTheScreenComesBack() throws Exception {
        signIn("07700900605");
        place("Leeds Station, New Station Street, LS1 4DY", 53.7955, -1.5479);
        fix(53.7955, -1.5479);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> ((ListView) home.get().findViewById(android.R.id.list)).getChildCount() == 1);
        // Takes the activity through a full stop and restart, so the minute timer starts again
        // from the resume.
        home.pause().stop().restart().start().resume();
        waitFor(() -> true);
        // Counts the toasts already shown, so only those raised in the next 60 seconds are
        // compared.
        int asked = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(asked + 1, ShadowToast.shownToastCount());
        assertEquals(home.get().getString(R.string.msg_newtwork_unavailable), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A place without a pickup id is matched by description. A place with pickup id -1 is matched
     * by post-code company and house.
     */
    @Test
    public void aPlaceWithoutPickupIdIsCountedByDescriptionAndANegativeOneByPostCodeAndHouse() {
        LocationDetails briggate = place("Briggate, Leeds, LS1 6HD", 53.7975, -1.5420);
        // The second store returns the same row id, and that row's count becomes 2.
        assertEquals(briggate._id, place("Briggate, Leeds, LS1 6HD", 53.7975, -1.5420)._id);
        assertEquals(2, AmberDataHelper.getPlaceFromDatabase(briggate._id).count);
        long[] ids = new long[3];
        for (String house : new String[] {"5", "5", "7"}) {
            LocationDetails place = new LocationDetails();
            place.bookPickupId = -1;
            place.bookPostCodeTaxiCompanyId = 77;
            place.house = house;
            place.description = "York Road, Leeds, LS9 9AA";
            AmberDataHelper.addOrUpdateLocation(place);
            // Files each id by order: house "7" goes to slot 2, the first "5" to slot 0 while it
            // is still 0, and the second "5" to slot 1. This relies on addOrUpdateLocation setting
            // a nonzero _id.
            ids[house.equals("7") ? 2 : ids[0] == 0 ? 0 : 1] = place._id;
        }
        // Both "5" stores hit one row, counted twice, while "7" makes its own row, counted once.
        assertEquals(ids[0], ids[1]);
        assertEquals(2, AmberDataHelper.getPlaceFromDatabase(ids[0]).count);
        assertEquals(1, AmberDataHelper.getPlaceFromDatabase(ids[2]).count);
    }
}
