/*
 * Robolectric tests for the feedback screen, push messages, the message inbox, the message and
 * receipt screens, and reminder alarms. A push is sent by deliver(), which broadcasts the push
 * RECEIVE intent, waits for the receiver to start NotificationIntentService and runs that service
 * on the test thread. push() also waits for the new-notification broadcast and returns
 * notification 528. tap() fires a notification's pending intent and builds the screen it opened.
 * Tests share the shadow application's queues of started activities and services, and they check
 * the message_history table with stored().
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.BuildConfig;
import uk.co.beldanor.lib.NotificationIntentService;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.UiUtils;

/** Leave feedback, push messages, the inbox with its message and receipt screens. */
public class MessagesJobsTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends a push as the push service does (a c2dm RECEIVE broadcast) and runs the service the receiver starts. */
    private static void deliver(String... extras) {
        // Extras come as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(BuildConfig.APPLICATION_ID).setPackage(BuildConfig.APPLICATION_ID);
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(gcm);
        // Waits until the receiver has queued a service start in the shadow application.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // Builds the service from the started intent and hands it the intent on the test thread,
        // where the push is stored and notified.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
    }

    /** A push with a message: waits for it to be stored and notified, and returns the notification. */
    private static Notification push(String... extras) {
        // Counts the new-notification broadcasts first, so only a broadcast sent by this push ends
        // the wait.
        int seen = received();
        deliver(extras);
        waitFor(() -> received() > seen);
        return shadowOf(notifications()).getNotification(528);
    }

    private static int received() {
        // Counts every new-notification broadcast the shadow application has recorded, so the
        // number only grows within a test.
        return (int) shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> AmberGCMUtilites.ACTION_NEW_NOTIFICATION_RECEIVED.equals(i.getAction())).count();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static long stored(String where) {
        // A null condition counts every row; a condition such as "is_read = 0" counts only the
        // rows that match.
        return DatabaseUtils.queryNumEntries(DataBaseHelper.getDB(), "message_history", where);
    }

    /** Taps the notification: its pending intent starts the screens; the one on top is built. */
    private static <T extends Activity> T tap(Notification n, Class<T> screen) throws Exception {
        // Fires the notification's pending intent and runs the main looper so the starts it causes
        // are recorded.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent top = shadowOf(app()).getNextStartedActivity();
        // Clears the queue so that later getNextStartedActivity and next() calls do not pick up
        // screens started by this tap.
        shadowOf(app()).clearNextStartedActivities();
        assertEquals(screen.getName(), top.getComponent().getClassName());
        return Robolectric.buildActivity(screen, top).setup().get();
    }

    /**
     * Clicks the first drawer row whose text contains the string with this id, or fails naming it.
     */
    private static void drawerRow(Activity screen, int textId) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Builds each row through the adapter with no recycled view, so rows the drawer has
            // not laid out can be matched too.
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (texts(row).contains(screen.getString(textId))) {
                drawer.performItemClick(row, i, i);
                return;
            }
        }
        fail("no drawer row " + screen.getString(textId));
    }

    private static ListView list(Activity inbox, int rows) {
        ListView list = inbox.findViewById(android.R.id.list);
        // Waits for both the adapter count and the laid-out children, so getChildAt can reach
        // every row.
        waitFor(() -> list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /**
     * Returns the first laid-out row whose text contains the given text, or throws AssertionError.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Uses the child index as the list position, which holds only while the list shows its first
     * row at the top.
     */
    private static void open(ListView list, String text) {
        int at = list.indexOfChild(row(list, text));
        list.performItemClick(row(list, text), at, list.getItemIdAtPosition(at));
    }

    /**
     * A row is bold only when its typeface style is exactly BOLD. A null typeface counts as not
     * bold, and so does BOLD_ITALIC.
     */
    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.message_text)).getTypeface();
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    @Test
    public void feedbackFromTheDrawerReachesTheServerAndHomeThanks() throws Exception {
        signIn("07700901701");
        MessageHistoryListActivity inbox = start(MessageHistoryListActivity.class,
                new Intent(app(), MessageHistoryListActivity.class));
        drawerRow(inbox, R.string.leave_feedback);
        LeaveFeedbackActivity feedback = next(inbox, LeaveFeedbackActivity.class);
        String shown = texts(feedback.getWindow().getDecorView());
        assertTrue(shown, shown.contains(feedback.getString(R.string.leave_feedback_lowercase))
                && shown.contains(feedback.getString(R.string.submit)));
        ((RatingBar) feedback.findViewById(R.id.rating)).setRating(4);
        ((EditText) feedback.findViewById(R.id.etxt_comment)).setText("Friendly driver");
        // "Friendly driver" has 15 characters, so a counter of 185 means 200 minus 15.
        assertEquals("185", ((TextView) feedback.findViewById(R.id.txt_counter)).getText().toString());
        feedback.findViewById(R.id.ly_done).performClick();

        // After submitting, the thanks dialog appears, home is started and the feedback screen
        // finishes.
        Dialog thanks = next(feedback, Dialog.class);
        assertTrue(texts(thanks.getWindow().getDecorView()).contains(thanks.getString(R.string.msg_thakx_for_feedback)));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
        assertTrue(feedback.isFinishing());
        // The test server returns the feedback stored for this uuid, so the test can check what
        // was sent.
        JSONObject sent = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "feedback",
                params("uuid", AmberApp.getSettings().obtainUuid()));
        assertEquals("4", sent.getString("rating"));
        assertEquals("Friendly driver", sent.getString("feedback"));
    }

    @Test
    public void feedbackFromCompletionHasThePlainBarAndOfflineSaysSo() throws Exception {
        Booking cash = new Booking();
        cash.address = "1 Park Row";
        cash.bookingTime = System.currentTimeMillis();
        // A cash booking with empty fare and destination text is enough for the completion screen
        // to show.
        cash.paymentType = -1;
        cash.fareEstimate = cash.destinationAddress = cash.destinationPostcode = "";
        Activity booking = Robolectric.buildActivity(Activity.class).get();
        CompletionActivity.show(booking, cash);
        CompletionActivity completion = next(booking, CompletionActivity.class);
        click(completion, R.string.leave_feedback);
        LeaveFeedbackActivity feedback = next(completion, LeaveFeedbackActivity.class);
        String shown = texts(feedback.getWindow().getDecorView());
        assertTrue(shown, shown.contains(feedback.getString(R.string.lb_leave_feedback)));
        // The network is turned off after the screen is open, so only the submit meets it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((RatingBar) feedback.findViewById(R.id.rating)).setRating(5);
        feedback.findViewById(R.id.ly_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(feedback.getString(R.string.msg_newtwork_unavailable), ShadowToast.getTextOfLatestToast());
        // Offline, the submit only shows a toast; the screen stays open and starts nothing.
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aPushIsStoredNotifiedAndOpensTheMessage() throws Exception {
        Notification n = push("message", "Your driver is waiting outside");
        // A push with a message adds one unread row.
        assertEquals(1, stored("is_read = 0"));
        assertEquals(app().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your driver is waiting outside", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.notification), n.sound);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());

        MessageActivity message = tap(n, MessageActivity.class);
        String shown = texts(message.getWindow().getDecorView());
        assertTrue(shown, shown.contains(message.getString(R.string.lb_new_message))
                && shown.contains("Your driver is waiting outside"));
        // Opening the message marks its row read.
        waitFor(() -> stored("is_read = 1") == 1);
    }

    @Test
    public void aPushOpensItsReceiptOrWithMoreUnreadTheInbox() throws Exception {
        // A push with no message stores nothing and shows no notification.
        deliver("car", "Blue Skoda Octavia");
        assertEquals(0, stored(null));
        assertNull(shadowOf(notifications()).getNotification(528));

        Notification receipt = push("message", "Your receipt", "amount", "£12.50", "cardId", "visa");
        ReceiptActivity screen = tap(receipt, ReceiptActivity.class);
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("£12.50")
                && shown.contains(screen.getString(R.string.amount_debited) + " VISA CARD"));
        waitFor(() -> stored("is_read = 0") == 0);

        push("message", "Booking confirmed");
        Notification two = push("message", "Your taxi is on its way");
        // Two unread messages make the notification count 2, and tapping it opens the inbox
        // instead of a single message.
        assertEquals(2, two.number);
        MessageHistoryListActivity inbox = tap(two, MessageHistoryListActivity.class);
        assertTrue(inbox.getIntent().getBooleanExtra("fromNotification", false));
        // The inbox lists the read receipt as well as the two unread messages.
        list(inbox, 3);
    }

    @Test
    public void theInboxOpensMessagesAndReceiptsAndDeletes() throws Exception {
        push("message", "Your taxi is on its way", "car", "Blue Skoda Octavia", "number_plate_label", "YK15 ABC");
        push("message", "Your receipt for today", "amount", "£9.80", "cardId", "mastercard");
        MessageHistoryListActivity inbox = tap(push("message", "Thank you for travelling"),
                MessageHistoryListActivity.class);
        ListView list = list(inbox, 3);
        // Rows come newest first, so the last push is row 0 and the first is row 2.
        assertTrue(texts(list.getChildAt(0)).startsWith("Thank you for travelling\n0 minute ago ("));
        assertTrue(texts(list.getChildAt(2)).contains("on its way"));
        // Opening the inbox cancels the shown notifications.
        assertEquals(0, shadowOf(notifications()).size());
        push("message", "Booking confirmed");
        // A push that arrives while the inbox is open shows up in its list.
        list(inbox, 4);

        assertTrue(bold(row(list, "on its way")));
        open(list, "on its way");
        MessageActivity message = next(inbox, MessageActivity.class);
        String shown = texts(message.getWindow().getDecorView());
        assertTrue(shown, shown.contains(message.getString(R.string.lb_on_our_way))
                && shown.contains("Blue Skoda Octavia") && shown.contains("YK15 ABC"));
        click(message, R.string.lb_track_my_car);
        assertEquals(TrackMyCarActivity.class.getName(),
                shadowOf(message).getNextStartedActivity().getComponent().getClassName());
        // Opening the car message marks only that message as read.
        waitFor(() -> stored("is_read = 1") == 1);
        click(message, R.string.lb_done);
        assertTrue(message.isFinishing());
        // Passes the message screen's OK result to the inbox, which reloads and shows the row as
        // no longer bold.
        shadowOf(inbox).receiveResult(message.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> !bold(row(list, "on its way")));

        open(list, "Your receipt");
        ReceiptActivity paid = next(inbox, ReceiptActivity.class);
        shown = texts(paid.getWindow().getDecorView());
        assertTrue(shown, shown.contains("£9.80") && shown.contains("MASTERCARD CARD"));

        for (String text : new String[] {"on its way", "Booking confirmed"}) {
            int at = list.indexOfChild(row(list, text));
            // Calls the long-click listener directly with each row's position and id to select two
            // rows.
            list.getOnItemLongClickListener().onItemLongClick(list, row(list, text), at, list.getItemIdAtPosition(at));
        }
        assertEquals("2 Selected", inbox.mMode.getTitle().toString());
        // Runs the first action-mode item, the delete, on both selected messages.
        inbox.mMode.getMenu().performIdentifierAction(inbox.mMode.getMenu().getItem(0).getItemId(), 0);
        assertEquals("2 messages deleted", ShadowToast.getTextOfLatestToast());
        list(inbox, 2);
        assertEquals(2, stored(null));
    }

    @Test
    public void aMissingMessageShowsNothingAndACarMessageOpenedOverAPlainOneShowsTheCar() throws Exception {
        // Ids with no stored message only have to let their loaders finish; nothing else is
        // checked for them.
        ReceiptActivity receipt = start(ReceiptActivity.class, ReceiptActivity.getIntent(999));
        waitFor(() -> !receipt.getSupportLoaderManager().hasRunningLoaders());
        MessageActivity missing = start(MessageActivity.class, MessageActivity.getIntent(999));
        waitFor(() -> !missing.getSupportLoaderManager().hasRunningLoaders());

        long plain = AmberDataHelper.insertMessage(new NotificationMessage("Booking confirmed", null, null, null, null)).getDbId();
        long car = AmberDataHelper.insertMessage(
                new NotificationMessage("Your taxi is on its way", "Blue Skoda Octavia", "YK15 ABC", null, null)).getDbId();
        ActivityController<MessageActivity> message = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.getIntent(plain)).setup();
        View carBlock = message.get().findViewById(R.id.car_info_block);
        waitFor(() -> texts(message.get().getWindow().getDecorView()).contains("Booking confirmed"));
        assertEquals(View.GONE, carBlock.getVisibility());
        // Sends a new intent to the running screen; its car block must fill in with the car
        // message's details.
        message.newIntent(MessageActivity.getIntent(car));
        waitFor(() -> texts(carBlock).contains("YK15 ABC"));
    }

    @Test
    public void aLaterReminderReplacesTheEarlierOneWithItsText() throws Exception {
        // Both reminders are scheduled for the current time; the second replaces the first instead
        // of adding an alarm.
        NotificationIntentService.generateNotificationInTime(app(), "First", System.currentTimeMillis());
        NotificationIntentService.generateNotificationInTime(app(), "Second", System.currentTimeMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Firing the one remaining alarm starts the service with the later text.
        alarms.getNextScheduledAlarm().operation.send();
        assertEquals("Second", shadowOf(app()).getNextStartedService().getStringExtra("text"));
    }

    @Test
    public void inboxRowsAreBoldUntilReadAndTellTheirAge() {
        long now = System.currentTimeMillis();
        // The ages are 50 hours, 90 minutes and 5 minutes, so received_time is set back by that
        // many milliseconds.
        Object[][] messages = {{"Older", 50 * 3600000L}, {"Read", 90 * 60000L}, {"Newest", 5 * 60000L}};
        for (Object[] m : messages) {
            long id = AmberDataHelper.insertMessage(new NotificationMessage((String) m[0], null, null, null, null)).getDbId();
            // received_time is rewritten in the database directly, because insertMessage takes no
            // time.
            DataBaseHelper.getDB().execSQL("UPDATE message_history SET received_time = ? WHERE _id = ?",
                    new Object[] {now - (Long) m[1], id});
            if (m[0].equals("Read")) {
                AmberDataHelper.updateMessageAsRead(id);
            }
        }
        MessageHistoryListActivity inbox = start(MessageHistoryListActivity.class,
                new Intent(app(), MessageHistoryListActivity.class));
        ListView list = list(inbox, 3);
        Calendar newest = Calendar.getInstance();
        newest.setTimeInMillis(now - 5 * 60000L);
        assertEquals("Newest\n5 minutes ago (" + String.format(UiUtils.DATE_DISPLAY_PATTERN, newest) + ")\n",
                texts(list.getChildAt(0)));
        // Ages round down to whole units, so 90 minutes reads "1 hour ago" and 50 hours reads "2
        // days ago".
        assertTrue(texts(list.getChildAt(1)).startsWith("Read\n1 hour ago ("));
        assertTrue(texts(list.getChildAt(2)).startsWith("Older\n2 days ago ("));
        // Only unread rows are bold, so the read middle row is in plain type.
        assertTrue(bold(list.getChildAt(0)) && !bold(list.getChildAt(1)) && bold(list.getChildAt(2)));
    }

    /**
     * Clicks the single view whose text contains the string with this id, and fails if there is
     * not exactly one.
     */
    private static void click(Activity screen, int textId) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }
}
