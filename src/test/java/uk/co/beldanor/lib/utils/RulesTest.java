/*
 * Checks rules from several library classes under Robolectric: ZoneInfo's fully booked windows,
 * UiUtils' validators and tinting, LocationDetails' address titles and APIURL's success test.
 * Validators read the single EditText of a form() layout by the id FIELD. assertRefused expects a
 * ValidationException carrying the message, and expects the same message to be shown as the
 * field's error.
 */
package uk.co.beldanor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int FIELD = 7;

    private static LinearLayout form(String text) {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setId(FIELD);
        field.setText(text);
        root.addView(field);
        return root;
    }

    private interface Check {
        void run(LinearLayout root) throws UiUtils.ValidationException;
    }

    /** The check throws with the message, and the field shows it as its error. */
    private static void assertRefused(String text, String message, Check check) {
        LinearLayout root = form(text);
        try {
            check.run(root);
            // fail() throws an AssertionError, which the catch below does not take, so a check
            // that accepts the text fails the test.
            fail();
        } catch (UiUtils.ValidationException e) {
            assertEquals(message, e.getMessage());
            assertEquals(message, ((EditText) root.findViewById(FIELD)).getError().toString());
        }
    }

    @Test
    public void zoneInfoFullyBookedWindowsAreExclusiveAndTheSoonestEndWins() {
        ZoneInfo zone = new ZoneInfo();
        // Read as start,end pairs: 10:00–12:00, 11:00–11:30, and a pair with an unreadable start.
        zone.setFBIntervals("2026-12-24T10:00:00+0000,2026-12-24T12:00:00+0000,"
                + "2026-12-24T11:00:00+0000,2026-12-24T11:30:00+0000,bad,2026-12-24T20:00:00+0000");
        long tenAm = 1798106400000L;
        long hour = 3600000L;
        // Both ends are exclusive: exactly 10:00 and exactly 12:00 are free, but 10:00 plus 1 ms
        // is booked.
        assertFalse(zone.isInFlullyBookedZone(tenAm));
        assertTrue(zone.isInFlullyBookedZone(tenAm + 1));
        assertFalse(zone.isInFlullyBookedZone(tenAm + 2 * hour));
        // At 10:30 only the long window covers, so the answer is 12:00. At 11:15 both windows
        // cover and the sooner end, 11:30, wins.
        assertEquals(tenAm + 2 * hour, zone.getNearestAvailableBookTime(tenAm + hour / 2));
        assertEquals(tenAm + 3 * hour / 2, zone.getNearestAvailableBookTime(tenAm + 5 * hour / 4));
        // Half an hour is the length of the 11:00–11:30 window, not the 15 minutes left in it.
        assertEquals(hour / 2, zone.getNearestFBBTimeInterval(tenAm + 5 * hour / 4));
        // Before any window the time itself comes back, with an interval of 0.
        assertEquals(tenAm - 1, zone.getNearestAvailableBookTime(tenAm - 1));
        assertEquals(0, zone.getNearestFBBTimeInterval(tenAm - 1));
        // 19:00 is free, so the pair with the unreadable start made no window.
        assertFalse(zone.isInFlullyBookedZone(tenAm + 9 * hour));
        zone.setFBIntervals("");
        assertFalse(zone.isInFlullyBookedZone(tenAm + 1));
    }

    @Test
    public void phoneNumbersAreCheckedAndNormalised() throws Exception {
        // The +44 prefix becomes a leading 0. With the last flag true, too-short input gives "-1"
        // instead of throwing.
        assertEquals("07700900123", UiUtils.getValidMobileNumber(form("+447700900123"), FIELD, "bad", false));
        assertEquals("-1", UiUtils.getValidMobileNumber(form("12345"), FIELD, "bad", true));
        assertRefused("0770090012a", "bad phone",
                root -> UiUtils.getValidMobileNumber(root, FIELD, "bad phone", false));
    }

    @Test
    public void namesAndEmailsAreChecked() throws Exception {
        // A trailing space is trimmed, and a digit makes a name invalid.
        assertEquals("Jane Smith", UiUtils.getValidName(form("Jane Smith "), FIELD, "bad", false));
        assertRefused("Jane 2", "bad name", root -> UiUtils.getValidName(root, FIELD, "bad name", false));
        assertEquals("jane@example.com", UiUtils.getValidEmail(form("jane@example.com"), FIELD, "bad", false));
        // With the five-argument overload, empty input with flags true, false gives "", while the
        // incomplete jane@ with flags true, true gives "-1".
        assertEquals("", UiUtils.getValidEmail(form(""), FIELD, "bad", true, false));
        assertEquals("-1", UiUtils.getValidEmail(form("jane@"), FIELD, "bad", true, true));
        assertRefused("jane.example.com", "bad email",
                root -> UiUtils.getValidEmail(root, FIELD, "bad email", false));
    }

    @Test
    public void placeTitlesSplitTheAddress() {
        // The title is every comma part but the last, title-cased, after the second argument and a
        // comma when one is given. The subtitle is the last part upper-cased.
        assertEquals("5, 10 High St, Leeds", LocationDetails.createTitle("10 HIGH ST, leeds, ls1 1aa", "5"));
        assertEquals("LS1 1AA", LocationDetails.createSubTitle("10 high st, leeds, ls1 1aa"));
        assertEquals("Station Road", LocationDetails.createTitle("station road, york", null));
        assertEquals("YORK", LocationDetails.createSubTitle("station road, york"));

        // A place as read from a parcel or the database has no title yet: the booking builds it.
        LocationDetails pickup = new LocationDetails();
        pickup.description = "10 high st, leeds, ls1 1aa";
        LocationDetails destination = new LocationDetails();
        destination.description = "station road, york";
        HashMap<String, String> booking = pickup.preparePostParams(null, destination);
        // Each description is the title, a space, then the subtitle.
        assertEquals("10 High St, Leeds LS1 1AA", booking.get("pickupDescription"));
        assertEquals("Station Road YORK", booking.get("destDescription"));
    }

    @Test
    public void aTintStaysOnTheDrawableItWasGivenTo() {
        Context app = RuntimeEnvironment.getApplication();
        // A fresh load of ic_cross must be untinted, so the tint must not reach the state that
        // drawables of one resource share.
        UiUtils.getTintedDrawable(app, app.getResources(), R.drawable.ic_cross, R.color.orange);
        assertNull(ContextCompat.getDrawable(app, R.drawable.ic_cross).getColorFilter());
    }

    @Test
    public void onlySuccessOneIsASuccessfulResponse() throws Exception {
        // Only success 1 passes; a missing key and a null response also give false.
        assertTrue(APIURL.isResponseSuccessful(new JSONObject("{\"success\":1}")));
        assertFalse(APIURL.isResponseSuccessful(new JSONObject("{\"success\":0,\"description\":\"x\"}")));
        assertFalse(APIURL.isResponseSuccessful(new JSONObject("{\"description\":\"x\"}")));
        assertFalse(APIURL.isResponseSuccessful(null));
    }
}
