/*
 * These screen tests cover account features against the TaxiServer: editing My details with SMS
 * re-confirmation, and adding a card through AddCard and AddCardStep2. They also cover choosing,
 * paying with and deleting saved cards, the drawer's rows, checked state and active-booking badge,
 * card-entry validation messages, the two-card limit, and the service-charge text. Static helpers
 * locate views by hint or text, tap drawer rows and hand activity results between screens. Other
 * helpers seed cards on both the server and the phone, and read the server's last booking by
 * reflection. Each test signs in with its own number, so customers on the shared server do not
 * clash.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.payments.AddCard;
import uk.co.beldanor.lib.activities.payments.AddCardStep2;
import uk.co.beldanor.lib.activities.payments.CardSavedActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.view.drawer.DrawerList;

/** My details, adding a card, saved cards and paying by card, the drawer. */
public class AccountJobsTest extends AppTest {

    /** The first view under root whose hint (or, for a button, text) is the given text. */
    static TextView find(View view, String text) {
        // String.valueOf turns a missing hint into "null". The search is depth-first, so the first
        // match in tree order wins.
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getHint()))
                || text.equals(((TextView) view).getText().toString()))) {
            return (TextView) view;
        }
        // The loop condition rechecks the ViewGroup type, so a leaf view skips the loop and falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static TextView find(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    static DrawerList drawer(Activity screen) {
        return screen.findViewById(R.id.left_drawer);
    }

    /** The position of the drawer row with the given text. */
    static int row(Activity screen, int text) {
        // Each row view is built from the adapter instead of being read from on-screen children,
        // so rows scrolled out of view are checked too. The method returns -1 when no row matches.
        DrawerList list = drawer(screen);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (screen.getString(text).equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    static void tapRow(Activity screen, int position) {
        // The position doubles as the item id, and the row view is null. The following idle runs
        // whatever the click posted, such as starting another screen.
        drawer(screen).performItemClick(null, position, position);
        waitFor(() -> true);
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    static void giveResult(Activity from, Activity to) {
        // Waits for the started screen to finish, then feeds its result code and data back to the
        // screen that started it. It uses the intent that screen launched for result, as the
        // system would through onActivityResult.
        waitFor(from::isFinishing);
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static String toast() {
        // Returns null when no toast has been shown since Robolectric reset its state.
        return ShadowToast.getTextOfLatestToast();
    }

    static void drainStarted() {
        // The empty loop body is enough, because each call removes one queued intent. Afterwards,
        // getNextStartedActivity sees only new launches.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens these started are not followed
        }
    }

    /** Types the card number, expiry and CV2 into AddCard's card entry. */
    static void enterCard(AddCard add, String number, String expiry, String cv2) {
        // The hints used to find the fields are the ones AddCard's fields show. The idle lets the
        // fields' text handling update the hint line before a test reads it.
        find(add, "Card number").setText(number);
        find(add, "MM/YY").setText(expiry);
        find(add, "CV2").setText(cv2);
        waitFor(() -> true);
    }

    static String hint(AddCard add) {
        return ((TextView) add.findViewById(R.id.hintTextView)).getText().toString();
    }

    /** A card registered on the server and stored on the phone, as ListCardsActivity stores one. */
    static Card savedCard(String name, int type, String lastFour, String endDate) throws Exception {
        // Type 1 gets an absolute charge of 0.5 and any other type a 2.5 percentage. The tests
        // later expect these to read "+ 50p" and "+ 2.5%".
        Card card = new Card();
        card.cardName = name;
        card.cardType = type;
        card.cardLastfour = lastFour;
        card.endDate = endDate;
        card.cardToken = "token-" + lastFour;
        card.email = "jane@example.com";
        card.serviceChargeType = type == 1 ? "ABSOLUTE" : "PERCENTAGE";
        card.serviceCharge = type == 1 ? "0.5" : "2.5";
        // The card is registered on the server with its consumer post parameters. The cardId the
        // server returns is kept, so bookings paid by this card send it.
        card.cardId = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/registercardv1",
                card.preparePostParams("consumer")).getString("cardId");
        AmberDataHelper.insertNewCard(card);
        return card;
    }

    /** The parameters of the last booking the server stand-in took. */
    @SuppressWarnings("unchecked")
    static Map<String, String> lastBookingOnServer() throws Exception {
        // Reaches AppTest.sServer and then the server's "bookings" map. The value iterated last is
        // taken as the latest booking. With no bookings, last stays null and the method throws.
        Object server = field(AppTest.class, null, "sServer");
        Object last = null;
        for (Object booking : ((Map<String, Object>) field(server.getClass(), server, "bookings")).values()) {
            last = booking;
        }
        return (Map<String, String>) field(last.getClass(), last, "params");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The booking screen as Home opens it for a saved place. */
    static BookingActivity bookAtLeedsStation() {
        // This is the saved place passed under the "location_item" extra, which BookingActivity
        // reads as the pickup.
        LocationDetails pickup = new LocationDetails();
        pickup.description = "Leeds Station, New Station Street, LS1 4DY";
        pickup.latitude = 53.7955;
        pickup.longitude = -1.5479;
        return start(BookingActivity.class, new Intent().putExtra("location_item", pickup));
    }

    static String serviceCharge(android.app.Dialog dialog) {
        // Reads the service-charge line of the card dialog.
        return ((TextView) dialog.findViewById(R.id.exampleFareText)).getText().toString();
    }

    @Test
    public void myDetailsAreSavedAndANewNumberIsConfirmedBySms() throws Exception {
        // Every test signs in with a different number, so the server holds a separate customer for
        // each.
        signIn("07700900200");
        MyDetailsActivity details = start(MyDetailsActivity.class, new Intent());
        TextView number = details.findViewById(R.id.etxt_number);
        TextView name = details.findViewById(R.id.etxt_name);
        TextView email = details.findViewById(R.id.etxt_email);
        // The fields start filled from the Settings values that signIn stored.
        assertEquals("07700900200 Jane Smith jane@example.com",
                number.getText() + " " + name.getText() + " " + email.getText());
        name.setText("Janet Smith");
        email.setText("janet@example.com");
        // With the number unchanged, saving only updates the name and email locally, which the
        // toast confirms.
        details.findViewById(R.id.btn_save).performClick();
        waitFor(() -> details.getString(R.string.msg_changes_made).equals(toast()));
        Settings settings = AmberApp.getSettings();
        assertEquals("Janet Smith janet@example.com", settings.getUserName() + " " + settings.getEmail());

        // Seeds a stored push id, so the last check can show it reaches the server along with the
        // confirmed new number.
        AmberGCMUtilites.getGCMPreferences(details).edit().putString("regId", "APA91-stored").commit();
        number.setText("07700900220");
        details.findViewById(R.id.btn_save).performClick();
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        // A changed number starts a confirmation screen whose "email" extra carries the edited
        // email. That launch is taken off the queue but not opened.
        assertEquals("janet@example.com", shadowOf(details).getNextStartedActivity().getStringExtra("email"));
        // The email is cleared before the next new number: the old one is not sent again.
        email.setText("");
        number.setText("07700900210");
        name.setText("Janet Jones");
        details.findViewById(R.id.btn_save).performClick();
        ConfirmationActivity confirm = next(details, ConfirmationActivity.class);
        // With the email field empty, no "email" extra is passed at all.
        assertNull(confirm.getIntent().getStringExtra("email"));
        String code = smsCode("07700900210");
        int[] digits = {R.id.etxt1, R.id.etxt2, R.id.etxt3, R.id.etxt4};
        // The code is typed one digit per field with an idle after each, so per-field text
        // handling runs. The register button only shows once that is done.
        for (int i = 0; i < 4; i++) {
            ((TextView) confirm.findViewById(digits[i])).setText(code.substring(i, i + 1));
            waitFor(() -> true);
        }
        View done = confirm.findViewById(R.id.btn_register);
        waitFor(() -> done.getVisibility() == View.VISIBLE);
        done.performClick();
        next(confirm, HomeActivity.class);
        // After confirmation, Settings holds the new number and name and keeps the email saved
        // earlier.
        assertEquals("07700900210 Janet Jones janet@example.com",
                settings.getPhoneNumber() + " " + settings.getUserName() + " " + settings.getEmail());
        // The server's record for the new number carries the push id seeded above.
        assertEquals("APA91-stored", SignUpJobsTest.customer("07700900210").getString("notificationDeviceId"));
    }

    @Test
    public void aCardIsAddedFromTheDrawer() throws Exception {
        signIn("07700900201");
        MyDetailsActivity details = start(MyDetailsActivity.class, new Intent());
        // The drawer's Add card row opens the card list, whose done control continues to AddCard.
        tapRow(details, row(details, R.string.add_card));
        ListCardsActivity list = next(details, ListCardsActivity.class);
        list.findViewById(R.id.ly_done).performClick();
        AddCard add = next(list, AddCard.class);
        // The expiry is typed as four digits, month then year. A valid number, expiry and CV2
        // leave the hint asking for the postcode.
        enterCard(add, "4111111111111111", "1249", "123");
        assertEquals(add.getString(R.string.enter_postcode), hint(add));
        // A postcode typed in lower case is accepted.
        find(add, "Postcode (If UK card)").setText("ls1 4dy");
        add.findViewById(R.id.payButton).performClick();
        AddCardStep2 step2 = next(add, AddCardStep2.class);
        // Step 2 comes prefilled with the email from Settings.
        assertEquals("jane@example.com", ((TextView) step2.findViewById(R.id.etxt_email)).getText().toString());
        step2.findViewById(R.id.payButton).performClick();
        // Results are passed back in order: step 2 to AddCard, then AddCard to the list. The list
        // then opens CardSavedActivity.
        giveResult(step2, add);
        giveResult(add, list);

        CardSavedActivity saved = next(list, CardSavedActivity.class);
        String shown = texts(saved.getWindow().getDecorView());
        // The saved screen shows the name, a masked group, the last four digits, and the expiry
        // split into month and year.
        assertTrue(shown, shown.contains("Personal\n****\n1111\nExpires\n12\n/\n49\n"));
        Card stored = AmberDataHelper.getCardFromDataBase(1);
        assertEquals("1111 1249 Personal jane@example.com ABSOLUTE 0.5", stored.cardLastfour + " " + stored.endDate
                + " " + stored.cardName + " " + stored.email + " " + stored.serviceChargeType + " " + stored.serviceCharge);
        // The card id stored on the phone is the numeric id the server assigned.
        assertTrue(stored.cardId.matches("\\d+"));

        find(saved, "Done").performClick();
        ListCardsActivity again = next(saved, ListCardsActivity.class);
        // Done returns to the list, which shows the card's charge dialog. The absolute 0.5 reads
        // as "+ 50p".
        assertEquals("+ 50p service charge", serviceCharge(ShadowDialog.getLatestDialog()));
        assertTrue(texts(again.getListView()).contains("Personal\n**** 1111\n"));
    }

    @Test
    public void savedCardsAreOfferedMostRecentFirstPaidWithAndDeleted() throws Exception {
        signIn("07700900202");
        Card visa = savedCard("Personal", 1, "1111", "1249");
        Card master = savedCard("Business", 2, "4444", "0529");
        // The booking panel below is expected to offer this card first.
        AmberDataHelper.updateCard(master);

        BookingActivity booking = bookAtLeedsStation();
        // Booking with saved cards shows the pay-by-card panel. Each "Change card" press moves to
        // the other card, so two presses return to Business.
        booking.findViewById(R.id.btn_book).performClick();
        View panel = booking.findViewById(R.id.lyPayByCard);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(texts(panel), texts(panel).startsWith("Business\n**** 4444\n"));
        find(booking, "Change card").performClick();
        assertTrue(texts(panel), texts(panel).startsWith("Personal\n**** 1111\n"));
        find(booking, "Change card").performClick();
        find(booking, "Pay by card").performClick();
        // The first card payment shows the charge dialog. The first-pay setting is already false
        // once the dialog is up.
        android.app.Dialog firstPay = ShadowDialog.getLatestDialog();
        assertEquals("+ 2.5% service charge", serviceCharge(firstPay));
        assertFalse(AmberApp.getSettings().getCardFirstPay());
        firstPay.findViewById(R.id.btn_ok).performClick();
        Activity done = next(booking, CompletionActivity.class);
        assertTrue(texts(done.findViewById(R.id.lyCard)).contains("**** 4444"));
        Map<String, String> sent = lastBookingOnServer();
        // The booking the server received carries the chosen card's server id and the account
        // email.
        assertEquals(master.cardId + " jane@example.com", sent.get("cardId") + " " + sent.get("email"));

        ListCardsActivity list = start(ListCardsActivity.class, new Intent());
        ListView rows = list.getListView();
        // With two cards saved, the done control that leads to adding another is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ly_done).getVisibility());
        // The list shows the Personal card first, unlike the booking panel.
        assertEquals("Personal\n**** 1111\nBusiness\n**** 4444\n", texts(rows));
        // A long press on row 1 starts action mode, and the first item of its menu deletes the
        // selected card.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, master._id);
        list.mMode.getMenu().performIdentifierAction(list.mMode.getMenu().getItem(0).getItemId(), 0);
        waitFor(() -> "1 card deleted".equals(toast()));
        assertEquals("Personal\n**** 1111\n", texts(rows));
        // With one card left, adding another is offered again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ly_done).getVisibility());
        // Only the deleted card's row is gone from the phone's database.
        assertNull(AmberDataHelper.getCardFromDataBase(master._id));
        assertEquals(visa._id, AmberDataHelper.getCardFromDataBase(visa._id)._id);
    }

    @Test
    public void drawerRowsOpenTheirScreensMarkTheCurrentOneAndCountActiveBookings() throws Exception {
        signIn("07700900203");
        MessageHistoryListActivity inbox = start(MessageHistoryListActivity.class, new Intent());
        // Counts Volley dispatcher threads after the first screen, to compare against at the end.
        long dispatchers = volleyThreads();
        DrawerList list = drawer(inbox);
        // The drawer marks the current screen's row as checked.
        assertEquals(row(inbox, R.string.message_history), list.getCheckedItemPosition());
        List<String> opened = new ArrayList<>();
        List<Intent> screens = new ArrayList<>();
        // Taps every row in turn. Each tap records the launched screen's short class name, a tel:
        // URI for a dialling row, or "-" when nothing was started.
        for (int i = 0; i < list.getCount(); i++) {
            tapRow(inbox, i);
            Intent started = shadowOf(inbox).getNextStartedActivity();
            // replaceAll keeps only the text after the last dot, so ".activities.HomeActivity"
            // becomes "HomeActivity".
            opened.add(started == null ? "-" : started.getComponent() == null ? started.getDataString()
                    : started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            if (started != null && started.getComponent() != null) {
                screens.add(started);
            }
        }
        assertEquals("[HomeActivity, TrackMyCarActivity, tel:01632960001, MyBookingsActivity, LeaveFeedbackActivity,"
                + " -, tel:01632960000, ListCardsActivity, MyDetailsActivity]", opened.toString());

        // These string ids line up, in order, with the entries of screens, which holds only the
        // launches that named a component.
        int[] rows = {R.string.home, R.string.lbcp_track_my_car, R.string.my_bookings, R.string.leave_feedback,
                R.string.add_card, R.string.my_details};
        Activity home = null;
        for (int i = 0; i < screens.size(); i++) {
            // Each screen is opened from its recorded intent. The first one is HomeActivity and is
            // kept for the badge checks.
            Activity screen = open(screens.get(i));
            home = home == null ? screen : home;
            // ListCardsActivity is left out of the checked-row check.
            if (!(screen instanceof ListCardsActivity)) {
                assertEquals(row(screen, rows[i]), drawer(screen).getCheckedItemPosition());
                // Tapping the current screen's own row starts nothing and does not finish the
                // screen.
                tapRow(screen, row(screen, rows[i]));
                assertNull(shadowOf(screen).getNextStartedActivity());
                assertFalse(screen.isFinishing());
            }
        }
        // Every drawer shares one request queue: no dispatcher threads pile up screen after screen.
        assertEquals(dispatchers, volleyThreads());

        // Position 3 is the My bookings row, the fourth entry in the recorded launches. Its badge
        // is hidden while there are no active bookings.
        TextView badge = drawer(home).getChildAt(3).findViewById(R.id.badge);
        assertEquals(View.GONE, badge.getVisibility());
        BookingActivity booking = bookAtLeedsStation();
        booking.findViewById(R.id.btn_book).performClick();
        next(booking, CompletionActivity.class);
        // Completing a booking raises the badge count to 1.
        waitFor(() -> "1".equals(badge.getText().toString()));
        // Index 2 of screens is the MyBookingsActivity launch.
        MyBookingsActivity mine = (MyBookingsActivity) open(screens.get(2));
        ListView bookings = mine.getListView();
        bookings.getOnItemLongClickListener().onItemLongClick(bookings, bookings.getChildAt(0), 0, bookings.getItemIdAtPosition(0));
        mine.mMode.getMenu().performIdentifierAction(mine.mMode.getMenu().getItem(0).getItemId(), 0);
        // Cancelling takes two dialogs. Once both are confirmed, the badge is hidden again.
        okLatestDialog();
        okLatestDialog();
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    private static long volleyThreads() {
        // Counts live threads that are Volley NetworkDispatcher instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    static void okLatestDialog() {
        // Presses the positive button of the latest alert dialog, then idles so its handling runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // Builds the screen class named by the intent. drainStarted then discards any launches the
        // screen made while starting up.
        Activity screen = start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        drainStarted();
        return screen;
    }

    @Test
    public void cardEntryAndStep2RefuseWhatTheyCannotUseWithAMessage() throws Exception {
        signIn("07700900204");
        // With the "payment" extra, the list goes straight to AddCard without a tap.
        ListCardsActivity list = start(ListCardsActivity.class, new Intent().putExtra("payment", true));
        AddCard add = next(list, AddCard.class);
        // This number is refused by type, and the expiry field is hidden.
        enterCard(add, "6011000000000004", "", "");
        assertEquals("Card type not accepted", hint(add));
        assertFalse(find(add, "MM/YY").isShown());
        // This number differs from the accepted one only in its last digit and is refused as
        // invalid.
        enterCard(add, "4111111111111112", "", "");
        assertEquals("Invalid card number", hint(add));
        // Expiry 1126 is refused, while 1249 is accepted on the next entries.
        enterCard(add, "4111111111111111", "1126", "");
        assertEquals("Invalid expiry date", hint(add));
        // A two-digit CV2 leaves the prompt for expiry and CV2.
        enterCard(add, "4111111111111111", "1249", "12");
        assertEquals("Enter expiry date (MM/YY) and CV2", hint(add));
        enterCard(add, "4111111111111111", "1249", "123");
        assertEquals(add.getString(R.string.enter_postcode), hint(add));
        find(add, "Postcode (If UK card)").setText("LS1 4DY");
        add.findViewById(R.id.payButton).performClick();

        AddCardStep2 step2 = next(add, AddCardStep2.class);
        TextView email = step2.findViewById(R.id.etxt_email);
        email.setText("jane@");
        // An incomplete email hides the pay button. Pressing the IME done action shows the
        // wrong-email toast.
        assertEquals(View.GONE, step2.findViewById(R.id.payButton).getVisibility());
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(step2.getString(R.string.err_wrong_email), toast());
        email.setText("jane@example.com");
        // The "other" radio option requires a card name. Without one, paying shows the
        // all-required toast; with "Travel", step 2 finishes and returns it as cardName.
        step2.findViewById(R.id.radioOther).performClick();
        step2.findViewById(R.id.payButton).performClick();
        assertEquals(step2.getString(R.string.all_required_card), toast());
        ((TextView) step2.findViewById(R.id.etxt_card_name)).setText("Travel");
        step2.findViewById(R.id.payButton).performClick();
        waitFor(step2::isFinishing);
        assertEquals("Travel", shadowOf(step2).getResultIntent().getStringExtra("cardName"));
    }

    @Test
    public void aThirdCardIsRefusedWithTheAppsMessage() throws Exception {
        signIn("07700900205");
        savedCard("Personal", 1, "1111", "1249");
        Card second = savedCard("Business", 2, "4444", "0130");
        ListCardsActivity list = start(ListCardsActivity.class, new Intent());
        // With two cards saved, the done control on the list is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ly_done).getVisibility());

        CardSavedActivity saved = start(CardSavedActivity.class, new Intent().putExtra("card", second));
        // Expiry "0130" is shown as "01 / 30".
        assertTrue(texts(saved.getWindow().getDecorView()).contains("Business\n****\n4444\nExpires\n01\n/\n30\n"));
        saved.findViewById(R.id.addOtherCard).performClick();
        ListCardsActivity again = next(saved, ListCardsActivity.class);
        AddCard add = next(again, AddCard.class);
        // Handing back AddCard's result without entering a card brings the limit message, and the
        // phone still holds two cards.
        giveResult(add, again);
        assertEquals("Cannot add more than 2 cards", toast());
        assertEquals(2, AmberDataHelper.getCards().getCount());
    }

    @Test
    public void theServiceChargeReadsInPenceInPoundsAsAPercentageOrUnknown() {
        // Each row gives the charge type, the charge value and the expected line. For example,
        // ABSOLUTE "1.5" shows pounds, and PERCENTAGE "12.5" shows "12%". A "null" string value
        // and a null type both show the charge as unknown.
        String[][] charges = {{"ABSOLUTE", "1.5", "+ \u00a31.5 service charge"},
                {"PERCENTAGE", "12.5", "+ 12% service charge"},
                {"ABSOLUTE", "null", "Service charge unknown"}, {null, null, "Service charge unknown"}};
        for (String[] charge : charges) {
            Card card = new Card();
            card.endDate = "1249";
            card.serviceChargeType = charge[0];
            card.serviceCharge = charge[1];
            // The card is built locally and never saved. The "displayPopup" extra makes the list
            // show the charge dialog at once.
            start(ListCardsActivity.class, new Intent().putExtra("displayPopup", true).putExtra("card", card));
            assertEquals(charge[2], serviceCharge(ShadowDialog.getLatestDialog()));
        }
    }
}
