/*
 * Shows the cards saved in the local database and drives both adding and deleting a card against
 * the server. Adding starts the AddCard screen for a TalroNo pre-authorisation; its receipt
 * becomes a Card, then getCardTypeDetails fetches the service charge and always chains into
 * UploadCardDetails, whose success stores the card locally and opens CardSavedActivity. Deleting
 * goes through a long-press that fills mSelected, an action mode with a Delete item, and a
 * DeleteCardDetails task that removes the local row and requeries the cursor on success. The
 * fields card, receipt and deleteCard carry data between these asynchronous steps, and the single
 * ProgressDialog pd is shown by all three tasks.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrono.android.api.data.CardToken;
import com.talrono.android.api.data.Consumer;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.library.JudoSDKManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.payments.AddCard;
import uk.co.beldanor.lib.activities.payments.CardSavedActivity;
import uk.co.beldanor.lib.adapters.CardCursorAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 *
 * Screen showing a list of the cards stored locally on the device.
 *
 * Allows the user to add a new card.
 *
 */
public class ListCardsActivity extends AmberListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Current contextual action mode; null when none is showing, reset by onDestroyActionMode so
     * the next long-press starts a fresh one.
     */
    ActionMode mMode;
    private ListView mListView;
    private CardCursorAdapter mAdapter;
    private Cursor mCursor;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mRegisterTask;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mDetailsTask;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mDeleteTask;
    /**
     * Row ids of the cards picked by long-press; shared with the adapter to draw the selection and
     * read by the action mode for its title and for what to delete.
     */
    private Set<Long> mSelected = new HashSet<>();
    private ProgressDialog pd;
    private static final String TAG = "JUDO";
    public static final int ACTION_CARD_PAYMENT = 101;
    /**
     * Request code passed to startActivityForResult by makePreAuth; onActivityResult handles only
     * this code.
     */
    public static final int ACTION_PREAUTH = 201;
    /**
     * Extra keys that makePreAuth puts on the AddCard intent.
     */
    public static final String JUDO_ID = "TalroNo-judoId";
    public static final String JUDO_CURRENCY = "TalroNo-currency";
    public static final String JUDO_AMOUNT = "TalroNo-amount";
    public static final String JUDO_PAYMENT_REF = "TalroNo-yourPaymentReference";
    public static final String JUDO_META_DATA = "TalroNo-yourPaymentMetaData";
    public static final String JUDO_CONSUMER = "TalroNo-consumer";
    /**
     * Receipt of the last successful pre-authorisation; getCardTypeDetails later needs its
     * consumer token to build the upload parameters.
     */
    public Receipt receipt;
    /**
     * Card being added: filled from the receipt, extended with service-charge details, then given
     * its server id and stored. Also set from the launching intent for the first-time dialog.
     */
    public Card card;
    /**
     * Card whose deletion is in flight; DeleteCardDetails removes this one from the database when
     * the server reports success.
     */
    public Card deleteCard;
    public String email;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_list_card);
        // our toolbar setup
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        DrawerHelper helper = new DrawerHelper(this, getSupportActionBar(), actionBar);
        helper.setTitleAddCard(R.string.add_card);

        mListView = getListView();
        initListView();
        // An intent flag "payment" sends the user straight into adding a card.
        boolean goesToPayment = getIntent().getBooleanExtra("payment", false);
        if (goesToPayment) {
            makePreAuth(null);
        }
        // Created after makePreAuth may already have run; that only launches another screen, and
        // the tasks that use pd start from its result later.
        pd = new ProgressDialog(this);
        // Show the first time popup. Displays on successful adding of a card
        if (getIntent().getBooleanExtra("displayPopup", false)) {
            // The dialog reads this card's service charge in its onCreate, so card must be set
            // before show().
            card = getIntent().getParcelableExtra("card");
            FirstTimePay dialog = new FirstTimePay(this);
            dialog.show();
        }
        
        // Setup button to allow user to add a card. The bar's layout shows it; initListView has
        // already hidden it when two cards are saved, so it is not made visible again here.
        RelativeLayout lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePreAuth(null);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the window when the screen leaves view,
        // including after onRegistrationSuccess finishes the activity.
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Grabs the list of cards from the local storage and prepares it to be viewable.
     */
    private void initListView() {
        mCursor = AmberDataHelper.getCards();
        // Remove 'add card' button if user has registered two cards already
        if (mCursor.getCount() == 2) {
            findViewById(R.id.ly_done).setVisibility(View.GONE);
        }
        mListView.setOnItemLongClickListener(this);
        // Passing mSelected lets the adapter reflect the current selection whenever rows are
        // redrawn.
        mAdapter = new CardCursorAdapter(this, mCursor, true, mSelected);
        mListView.setAdapter(mAdapter);
        // The activity manages this cursor's lifecycle; DeleteCardDetails calls requery on this
        // same cursor to refresh the list.
        startManagingCursor(mCursor);
    }

    /**
     * Long-press selects exactly one card: the set is cleared first, so a new press replaces the
     * previous choice instead of adding to it. It then highlights the row and either refreshes the
     * running action mode's title or starts one. Returning true consumes the event so no normal
     * click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> lv, View iv, final int pos, final long id) {
        // Redraws all rows so the highlight on a previously selected row is dropped.
        mListView.invalidateViews();
        mSelected.clear();
        if (mSelected.isEmpty()) {
            mSelected.add(id);
            iv.setBackgroundResource(R.drawable.lv_item_selected);
            if (mSelected.size() == 0) {
                mMode.finish();
            } else if (mMode != null) {
                mMode.invalidate();
            } else {
                mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
            }
        } else {
            Toast.makeText(this, R.string.msg_only_one, Toast.LENGTH_SHORT).show();
        }

        return true;
    }


    /**
     * Configures the TalroNo SDK and starts the {@link AddCard} activity for a pre-authorisation.
     */
    public void makePreAuth (View v) {
        // Any exception while configuring the SDK or starting the screen is only printed, so the
        // user stays on this list.
        try {
            // Boolean.valueOf yields true only for the text "true", ignoring case; anything else
            // picks the sandbox key pair and leaves production mode off.
            if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_live)))
            {
                JudoSDKManager.setProductionMode(this);
                JudoSDKManager.setKeyAndSecret(this, getString(R.string.judo_token), getString(R.string.judo_secret));

            }else
            {
                JudoSDKManager.setKeyAndSecret(this, getString(R.string.judo_token_sandbox), getString(R.string.judo_secret_sandbox));
            }

            if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_allow_amex)))
            {
                JudoSDKManager.setAmexEnabled(true);
            }

            Analytics.logEvent("STARTED_ADDING_CARD");


            Intent intent = new Intent(getApplicationContext(), AddCard.class);
            intent.putExtra(JUDO_PAYMENT_REF, "Myref");
            // The consumer reference is built from the obtainUuid value in AmberApp settings.
            intent.putExtra(JUDO_CONSUMER, new Consumer(AmberApp.getSettings().obtainUuid()));
            // Fixed amount and currency for the pre-authorisation made while adding a card, here
            // 20 GBP.
            intent.putExtra(JUDO_AMOUNT, "20");
            intent.putExtra(JUDO_ID, getString(R.string.judo_id));
            intent.putExtra(JUDO_CURRENCY, "GBP");
            intent.putExtra(JUDO_META_DATA, ""); //If you have any meta data needed add it in this format
            // The result comes back in onActivityResult with ACTION_PREAUTH as request code.
            startActivityForResult(intent, ACTION_PREAUTH);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    //Handles the result of the transaction
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        switch(requestCode) {
            case ACTION_PREAUTH:
                processPreAuthResult(resultCode, data, getApplicationContext());
                break;

            default:
                break;
        }
    }

    /**
     * Turns the AddCard result into a Card and starts the server chain, or reports why no card was
     * added. On RESULT_OK it reads the receipt, cardName and email extras from data.
     */
    public void processPreAuthResult(int resultCode, Intent data, final Context context)
    {
        String cardName;
        switch (resultCode) {
            case Activity.RESULT_OK:

                receipt = data.getParcelableExtra("TalroNo-receipt");
                cardName = data.getStringExtra("cardName");
                email = data.getStringExtra("email");

                final CardToken cardToken = receipt.getCardToken();

                card = new Card();
                card.cardType = cardToken.getCardType();
                card.cardLastfour = cardToken.getCardLastFour();
                card.cardToken = cardToken.getCardToken();
                card.endDate = cardToken.getEndDate();
                card.cardName = cardName;
                // cardId holds the name only until registration; onRegistrationSuccess replaces it
                // with the id the server returns.
                card.cardId = cardName;
                card.email = email;
                // The details task runs first and, whatever its outcome, starts the upload, so
                // card and receipt must stay unchanged until both finish.
                mDetailsTask = new getCardTypeDetails().execute(card.prepareDetailsParams());
                Analytics.logEvent("CARD_ADDED_SUCCESSFULLY");
                break;
            // Result code 2 only logs and shows the generic card error message.
            case 2:
                Log.e(TAG, "PreAuth Error");
                Toast.makeText(context, getString(R.string.err_card), Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Log.d(TAG, "PreAuth Cancelled");
                Analytics.logEvent("ABORTED_ADDING_CARD");
                break;
            // Result code 99 shows a toast that no more than two cards can be added.
            case 99:
                Log.e(TAG, "Cannot add more than 2 cards");
                Toast.makeText(context, "Cannot add more than 2 cards", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }






    /**
     * Custom dialog that is displayed on first time using of adding a card.
     *
     */
    public class FirstTimePay extends Dialog implements View.OnClickListener {

        public Dialog dialog;
        public Button yes, no;

        /**
         * Default constructor requiring an activity to display the dialog.
         *
         * @param a Activity to display the dialog.
         */
        public FirstTimePay(Activity a) {
            // The owning activity becomes the dialog's context; as an inner class the dialog reads
            // the outer card field.
            super(a);

        }



        /**
         * Sets up the dialog layout and the text about the service charge.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_first_pay);
            TextView fareText = (TextView) findViewById(R.id.fareText);
            fareText.setText(Html.fromHtml("The <b>fare</b> on your driver's meter<br/> will be taken from your card at<br/> the <b>end of each journey</b>"));
            // A charge is shown only when a type is present and the charge text is not the literal
            // "null"; otherwise the text reads "Service charge unknown".
            if (card.serviceChargeType != null
                    && !card.serviceChargeType.isEmpty()
                    && !card.serviceCharge.equals("null")) {

                // ABSOLUTE charges are money amounts; any other type is shown as a percentage with
                // its fraction cut off, so "12.5" reads "+ 12% service charge".
                if (card.serviceChargeType.equals("ABSOLUTE")) {

                    // Amounts below one pound are shown in pence: "0.5" becomes 50 and reads "+
                    // 50p service charge", while "1.5" stays as written and reads "+ £1.5 service
                    // charge".
                    if (Float.parseFloat(card.serviceCharge) < 1) {
                        float pence = Float.parseFloat(card.serviceCharge) * 100;
                        ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + String.format("%.0f", pence) + "p service charge</b>"));
                    } else {
                        ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ \u00A3" + card.serviceCharge + " service charge</b>"));
                    }
                } else {
                    ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + String.valueOf(card.serviceCharge).split("\\.")[0] + "% service charge</b>"));
                }
            } else {
                ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml("Service charge unknown"));
            }
            // Only the OK button is wired; onClick dismisses the dialog when it is tapped.
            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);

        }

       // Dismisses the dialog once OK button has been clicked.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                dismiss();
            }
        }
    }

    /**
     * Opens this screen from another activity with no extras, so neither the payment jump nor the
     * first-time dialog is triggered.
     */
    public static void start(Activity previousActivity){
        Intent startIntent = new Intent(previousActivity, ListCardsActivity.class);
        previousActivity.startActivity(startIntent);
    }
    /**
     * Action mode callback for the long-press selection: it adds a Delete item, titles itself with
     * the selection count, and on Delete starts a delete task for each selected id.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Delete").setIcon(R.drawable.ic_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(mSelected.size() + " Selected");
            // Returning false tells the framework the menu itself did not change; only the title
            // is updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The item is matched by its title text, so this must equal the text added in
            // onCreateActionMode.
            if(item.getTitle().equals("Delete")) {
                for (long id : mSelected) {
                    deleteCard = AmberDataHelper.getCardFromDataBase(id);
                    // deleteCard is kept so the task's success handler can remove the same card
                    // from the database.
                    mDeleteTask = new DeleteCardDetails().execute(deleteCard.prepareDeleteParams());
                }
            } else {
                Toast.makeText(ListCardsActivity.this, "Got click: " + item,
                        Toast.LENGTH_SHORT).show();
            }
            // Finishing the mode runs onDestroyActionMode, which clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing and redrawing drops the highlight; mMode is nulled so the next long-press
            // starts a new action mode.
            mSelected.clear();
            mListView.invalidateViews();
            mMode = null;
        }

    }
    /**
     * Shared failure path for registration and deletion: closes the progress dialog, opens the
     * error screen with the message and logs an analytics event.
     */
    private void onRegistrationFailed(String pMessage) {
        pd.dismiss();
        ErrorActivity.show(this, pMessage, true, false);
        Analytics.logEvent("REGISTRATION_CARD_FAILED");
    }

    /**
     * Stores the card only after the server has assigned its cardId, then opens CardSavedActivity
     * and closes this list. A missing cardId or a failed insert is only printed.
     */
    private void onRegistrationSuccess(JSONObject result) {
        try {
            card.cardId = result.getString("cardId");
            AmberDataHelper.insertNewCard(card);

            Intent intent = new Intent(getApplicationContext(), CardSavedActivity.class);
            intent.putExtra("card", card);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads details about card, so it can be associated with the account
     */
    private class UploadCardDetails extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        /**
         * Set on the UI thread in onPreExecute and read in doInBackground; when offline the
         * request is skipped and null is returned.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(ListCardsActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(ListCardsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                pd.setMessage(getString(R.string.lb_register_card_progress));
                pd.show();
                isNetworkAvailable = true;
            }
        }

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            JSONObject response = null;
            if (isNetworkAvailable) {
                try {
                    // Registration is sent as a GET with the parameters from
                    // card.preparePostParams; any I/O, HTTP or JSON error is printed and yields
                    // null.
                    response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/registercardv1", params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            AmberLog.d(TAG, "Response: " + result);
            setSupportProgressBarIndeterminateVisibility(false);
            // Null covers both being offline and a failed request, and is reported as "Server
            // unavailable".
            if (result == null) {
                onRegistrationFailed("Server unavailable");
            } else {
                try {
                    // Only success equal to 1 counts; any other value reports failure, and a
                    // missing success key is only printed.
                    if (result.getInt("success") == 1) {
                        onRegistrationSuccess(result);

                    } else {
                        onRegistrationFailed("failure");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Fetches the service charge details for the card type, then uploads the card.
     */
    private class getCardTypeDetails extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        private boolean isNetworkAvailable = false;


        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(ListCardsActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(ListCardsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                pd.setMessage(getString(R.string.lb_register_card_progress));
                pd.show();
                isNetworkAvailable = true;
            }
        }

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            JSONObject response = null;
            if (isNetworkAvailable) {
                try {
                    // Asks for the service-charge info of the card type, using the parameters from
                    // card.prepareDetailsParams.
                    response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/cardtypeinfov1", params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            AmberLog.d(TAG, "Response: " + result);
            setSupportProgressBarIndeterminateVisibility(false);
            try {
                // Service-charge fields are filled only on success; otherwise they stay unset, the
                // dialog later shows "Service charge unknown", and the upload still runs.
                if (result != null && result.getInt("success") == 1) {
                    card.serviceChargeType = result.getString("serviceChargeType");
                    card.serviceCharge = result.getString("serviceCharge");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // start next task
            mRegisterTask = new UploadCardDetails().execute(card.preparePostParams(receipt.getConsumerToken()));

        }

    }
    /**
     * Deletes a card on the server by POST and, on success, removes it locally and refreshes the
     * list.
     */
    private class DeleteCardDetails extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        private boolean isNetworkAvailable = false;


        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(ListCardsActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(ListCardsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                pd.setMessage(getString(R.string.lb_deleting_card_progress));
                pd.show();
                isNetworkAvailable = true;
            }
        }

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            JSONObject response = null;
            if (isNetworkAvailable) {
                try {
                    response = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/deletecardv1", params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            AmberLog.d(TAG, "Response: " + result);
            // Unlike the other two tasks, this one dismisses the progress dialog itself before
            // looking at the result.
            pd.dismiss();
            setSupportProgressBarIndeterminateVisibility(false);
            if (result == null) {
                // A null result goes through the registration failure path, showing the error
                // screen with "Server unavailable".
                onRegistrationFailed("Server unavailable");
            } else {
                try {
                    if (result.getInt("success") == 1) {
                        final int count = 1;
                        // The local row is removed only after the server confirms, so a failed
                        // request keeps the card listed.
                        deleteCard.delete();
                        String append = "";
                        if (mSelected.size() > 1) {
                            append = "s";

                        }
                        Toast.makeText(ListCardsActivity.this, String.format(getString(R.string.msg_deleted_card), count, append),
                                Toast.LENGTH_SHORT).show();
                        // Requery refreshes the managed cursor, so the list drops the deleted row.
                        mCursor.requery();
                        // The add button is shown again, since at most two cards were stored
                        // before this delete.
                        findViewById(R.id.ly_done).setVisibility(View.VISIBLE);

                    } else {
                        Toast.makeText(ListCardsActivity.this, R.string.error_deleting_card, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
