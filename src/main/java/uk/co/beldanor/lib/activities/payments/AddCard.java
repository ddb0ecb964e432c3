/*
 * Drives a two-page card registration screen: the card entry view collects number, expiry and CV2,
 * then a view switcher slides to a postcode field, and the submit button sends everything to
 * AddCardStep2 for preauthorisation. The outcome of that activity comes back through
 * onActivityResult and processPreAuthResult, which pass the receipt or the error on to this
 * screen's caller and close it. A sliding privacy policy or terms panel sits over the form and
 * shares the back button, home button and action bar title with it, so each of those first checks
 * whether the panel is showing.
 */
package uk.co.beldanor.lib.activities.payments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.Consumer;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.library.JudoSDKManager;
import com.talrono.android.library.ui.CardEntryView;
import com.talrono.android.library.ui.HelpButton;
import com.talrono.android.library.ui.PostcodeEditText;
import com.talrono.android.library.ui.PostcodeEditTextBackAction;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Also listens to the panel's slide animations so the action bar title is changed only once a
 * slide has finished.
 */
public class AddCard extends AmberActivity implements Animation.AnimationListener{

    /**
     * Intent extra keys, used both to read this screen's own input and to build the intent sent to
     * AddCardStep2.
     */
    public static final String JUDO_AMOUNT = "TalroNo-amount";
    public static final String JUDO_META_DATA = "TalroNo-yourPaymentMetaData";
    public static final String JUDO_PAYMENT_REF = "TalroNo-yourPaymentReference";
    public static final String JUDO_CONSUMER = "TalroNo-consumer";
    public static final String JUDO_ID = "TalroNo-judoId";
    public static final String JUDO_CURRENCY =  "TalroNo-currency";

    /**
     * Request codes for startActivityForResult; only ACTION_PREAUTH is started and handled here.
     */
    public static final int ACTION_CARD_PAYMENT = 101;
    public static final int ACTION_PREAUTH = 201;

    private ActionBar mActionBar;
    CardEntryView cardEntryView;
    /**
     * The Talrono consumer
     */
    Consumer judoConsumer;
    /**
     * Optional Meta data
     */
    Bundle judoMetaData;

    String mCardNumber;
    String mCardExpiry;
    String mCardCv2;

    ViewSwitcher mViewSwitcher;
    PostcodeEditTextBackAction mPostCodeEntry;
    Button mSubmitButton;
    /**
     * Set by the postcode callbacks and sent to AddCardStep2; stays null if no valid or empty
     * postcode was reported.
     */
    String mPostcode;
    
    private RelativeLayout lyDone;
    private boolean showPrivacyPolicy = false;
    private TextView mPrivacyPolicy;
    /**
     * True when the panel shows terms and conditions, false for the privacy policy; read again in
     * onAnimationEnd to choose the title.
     */
    private boolean policyType = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.token_payment);
        Toolbar toolBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolBar);
        try {
            mActionBar = getSupportActionBar();
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.lt_custom_abs_card);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);

            Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            // Clears the first-launch flag as soon as the screen is created, before any card is
            // saved.
            AmberApp.getSettings().setCardFirstLaunch(false);
            Cursor cursor = AmberDataHelper.getCards();
            // Exactly two stored cards ends the screen with result code 99 and an error intent, so
            // a third card cannot be added from here.
            if(cursor.getCount() == 2){
                showLoadingSpinner(false);
                Log.e("com.talrono.android", "ERROR: Can not add more than 2 cards");
                setResult(99, JudoSDKManager.createErrorIntent("Can not add more than 2 cards", new Throwable()));
                finish();
            }
            cursor.close();
            mPrivacyPolicy = (TextView)findViewById(R.id.txt_privacy);
            mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());

            mPostCodeEntry = (PostcodeEditTextBackAction) findViewById(R.id.postcode_edit_text);

            mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcherCardEntry);

            mSubmitButton = (Button) findViewById(R.id.payButton);
            // Hidden until the postcode field reports a state, so the card cannot be submitted
            // from the first page.
            mSubmitButton.setVisibility(View.GONE);

            // find the card entry view and bind to listener
            cardEntryView = (CardEntryView) findViewById(R.id.cardEntryView);
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            cardEntryView.setHintTextView(hintTextView);
		    lyDone = (RelativeLayout)findViewById(R.id.ly_done);
		    Drawable drawable = UiUtils.getTintedDrawable(this,getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);
            ((ImageView)findViewById(R.id.imgDone)).setImageDrawable(drawable);
            lyDone.setVisibility(View.GONE);
            lyDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePolicy();
                }
            });

            // Marks the card entry view as sensitive for the Analytics helper.
            Analytics.markSensitiveView(cardEntryView);

            // add the help text

            setHelpText(R.string.help_info, R.string.help_card_text);

            // get the judo billing information
            judoConsumer = getIntent().getParcelableExtra(JUDO_CONSUMER);

            // The consumer extra is required; setup stops here without it.
            if (judoConsumer == null) {
                throw new IllegalArgumentException("JUDO_CONSUMER must be supplied");
            }

            judoMetaData = getIntent().getBundleExtra(JUDO_META_DATA);


            ((Button) findViewById(R.id.payButton)).setText(getString(R.string.register_card));
            // The button is labelled for registering a card, but it runs the same performPayment
            // path as a payment would.
            mSubmitButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            performPayment();
                        }
                    });

            cardEntryView.setEntryCompleteListener(new CardEntryView.EntryCompleteListener() {
                @Override
                public void onReturnToCreditCardNumberEntry() {

                }

                @Override
                public void onCreditCardEntered(String number) {
                    mCardNumber = number;
                }

                @Override
                public void onExpiryAndCV2Entered(String expiryDate, String cv2) {
                    // Reaching expiry and CV2 means the card page is done, so the switcher moves
                    // straight to the postcode page.
                    mCardCv2 = cv2;
                    mCardExpiry = expiryDate;

                    moveToPostcode();

                }
            });

            mPostCodeEntry.setHint("Postcode (If UK card)");

            mPostCodeEntry.setPostcodeCallback(new PostcodeEditText.PostcodeCallback(){

                @Override
                public void onValidPostcode(String postcode){
                    // All three postcode states reveal the submit button; only a valid or empty
                    // postcode updates mPostcode, and an invalid one leaves its previous value in
                    // place.
                    mSubmitButton.setVisibility(View.VISIBLE);

                    mPostcode = postcode;
                }

                @Override
                public void onInvalidPostcode(String postcode){
                    mSubmitButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEmptyPostcode(){
                    mSubmitButton.setVisibility(View.VISIBLE);
                    mPostcode = "";
                }
            });

            // Deleting from an already empty postcode field returns to the card entry page.
            mPostCodeEntry.setBackActionCallback(new PostcodeEditTextBackAction.BackActionCallback() {
                @Override
                public void onDeleteKeyPressedWithNoText() {
                    moveBackToCardEntry();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // A screen that could not be set up ends with the card error rather than staying open.
            setResult(2, JudoSDKManager.createErrorIntent(e.getMessage(), e));
            finish();
        }

    }

    /**
     * Goes forward to the postcode page: the button is hidden again and the field is cleared, so a
     * postcode left from an earlier visit never carries over.
     */
    private void moveToPostcode(){
        ((TextView) findViewById(R.id.hintTextView)).setText(R.string.enter_postcode);
        mSubmitButton.setVisibility(View.GONE);
        setViewSwitcherRightToLeft();
        mViewSwitcher.showNext();
        // Clearing the text also lets the postcode callback fire again, and that brings the submit
        // button back.
        mPostCodeEntry.setText("");
    }

    /**
     * Returns to the card page with the reverse slide; mPostcode is not reset here.
     */
    private void moveBackToCardEntry(){
        mSubmitButton.setVisibility(View.GONE);
        setViewSwitcherLeftToRight();
        mViewSwitcher.showPrevious();
    }

    /**
     * The animations must be set before showNext or showPrevious, because the switcher uses
     * whichever pair it currently holds.
     */
    private void setViewSwitcherRightToLeft(){
        // Set the in and out animations for moving forward to the postcode screen

        Animation in = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_left);

        mViewSwitcher.setInAnimation(in);
        mViewSwitcher.setOutAnimation(out);
    }

    private void setViewSwitcherLeftToRight(){
        Animation in = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_right);

        mViewSwitcher.setInAnimation(in);
        mViewSwitcher.setOutAnimation(out);
    }
    /**
     * Looks to see which activity was called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the preauthorisation request is handled; any other request code is ignored.
        switch (requestCode) {
            case ACTION_PREAUTH:

                processPreAuthResult(resultCode, data, this.getApplicationContext());
                break;
            default:
                break;
        }

    }

	/**
     * Behaves like the back button.
     * @param view The view that was clicked.
     */
    public void onClickToggle(View view) {
        onBackPressed();
    }

    /**
     * Wraps makeCardPayment so a failure, such as an InvalidDataException, becomes a log entry and
     * a short toast instead of ending the activity.
     */
    public void performPayment(){
        try {
            makeCardPayment();

        } catch (Exception e) {
            Log.e("com.talrono.android", "" + e.getMessage(), e);
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

	/**
     * The result of the preauthorisation has been returned.
     * If the result is valid then the receipt and card details are passed back to the caller.
     * If the result is an error then the error is passed back. In both cases the screen exits.
     *
     * @param resultCode The result of the tokenisation
     * @param data       The data from the preauthorisation
     * @param context    The application context.
     */
    public void processPreAuthResult(int resultCode, Intent data, Context context) {

        // Only RESULT_OK and 2 close the screen; any other code, such as RESULT_CANCELED when the
        // user backs out of step two, leaves this screen open for another try.
        switch (resultCode) {
            case RESULT_OK:

                // Copies the receipt, card name and email from step two into a new result intent,
                // so the caller gets the same keys back.
                Receipt receipt = data.getParcelableExtra("TalroNo-receipt");
                String ccName = data.getStringExtra("cardName");
                String email = data.getStringExtra("email");

                Intent respIntent = new Intent();
                respIntent.putExtra("TalroNo-receipt", receipt);
                respIntent.putExtra("cardName", ccName);
                respIntent.putExtra("email", email);

                setResult(RESULT_OK, respIntent);

                Log.d("com.talrono.android", "SUCCESS: " + receipt.toString());
                finish();
                break;
            // Result code 2 is passed through to the caller with no data.
            case 2:
                Log.e("com.talrono.android", "ERROR: ");
                setResult(2, null);

                finish();
                break;
            default:
                break;

        }

    }

    public void showPrivacyPolicy(View v) {
        // A second tap while the panel is open does nothing, so the text and slide animation are
        // not restarted.
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy(false);
        }
    }

    public void showTermsAndConditions(View v) {
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy(true);
        }
    }

    /**
     * Hides the keyboard, fills the panel with the chosen HTML text (company name and short name
     * formatted in), slides it up over 500 ms and shows the Done bar that closes it.
     */
    public void showPolicy(boolean terms){
        hideKeyboard();
        policyType = terms;
        if (policyType){
            mPrivacyPolicy.setText(Html.fromHtml(String.format(getString(R.string.termsandconditions),getString(R.string.company_name),getString(R.string.company_short_name))));
        }else{
            mPrivacyPolicy.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy),getString(R.string.company_name),getString(R.string.company_short_name))));
        }
        // Visibility is set before the animation starts, so onAnimationEnd sees VISIBLE and shows
        // the policy or terms title.
        mPrivacyPolicy.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);
        lyDone.setVisibility(View.VISIBLE);
        showPrivacyPolicy = true;
    }

	/**
	 * Uses the Done bar's window token, which belongs to the same window as the focused field.
	 */
	private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(lyDone.getWindowToken(), 0);
    }
	
    /**
     * Slides the panel down over 500 ms and hides the Done bar.
     */
    private void hidePolicy(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);
        // Set to GONE straight after starting the animation, so onAnimationEnd sees GONE and puts
        // back the add card title.
        mPrivacyPolicy.setVisibility(View.GONE);
        lyDone.setVisibility(View.GONE);
        showPrivacyPolicy = false;
    }
    /**
     * Visibility, not which animation just ended, decides the title: VISIBLE with policyType true
     * gives the terms title, VISIBLE with false gives the privacy title, and GONE gives the add
     * card title.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE){
            if (policyType){
                mActionBar.setTitle(R.string.card_terms_2);
            }else{
                mActionBar.setTitle(R.string.lb_privacy_policy);
            }
        }else{
            mActionBar.setTitle(R.string.add_card_title);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * An open panel catches back first, so one press closes it and only a second press cancels the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        }else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow acts like back, but finishes directly instead of calling
                // onBackPressed.
                if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                    hidePolicy();
                }else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the entered card details and starts the preauthorisation step.
     */
    public void makeCardPayment() throws InvalidDataException {

        // Reads the card details straight from the entry view rather than from the fields set by
        // the entry listener.
        String cardNumber = cardEntryView.getCardNumber();
        String expiryDate = cardEntryView.getCardExpiry();
        String cvv2 = cardEntryView.getCardCV2();

        // Checks only that each value is non-empty; format checks are left to the entry view and
        // to step two.
        boolean validCardDetails = cardNumber.length() > 0 && expiryDate.length() > 0 && cvv2.length() > 0;

        if (!validCardDetails) {
            Toast.makeText(this, "" + getString(R.string.all_required_card), Toast.LENGTH_SHORT).show();
        }else if (!ServerFacade.isOnline(this)){
            Toast.makeText(this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
        }else {
            // Start preauthorisation by Activity
            Intent preauthCard = new Intent(this,AddCardStep2.class);

            preauthCard.putExtra(AddCard.JUDO_PAYMENT_REF, "Myref");
            // Builds a new consumer from the stored UUID rather than reusing judoConsumer from the
            // launching intent.
            preauthCard.putExtra(AddCard.JUDO_CONSUMER, new Consumer(AmberApp.getSettings().obtainUuid()));

            // Fixed amount "20" in GBP with the reference "Myref", together with the configured
            // judo id, for the preauthorisation.
            preauthCard.putExtra(AddCard.JUDO_AMOUNT, "20");
            preauthCard.putExtra(AddCard.JUDO_ID, getString(R.string.judo_id));
            preauthCard.putExtra(AddCard.JUDO_CURRENCY, "GBP");

            preauthCard.putExtra("cardNo", cardNumber);
            preauthCard.putExtra("expiryDate", expiryDate);
            preauthCard.putExtra("cv2", cvv2);
            // Card data travels under plain keys, cardNo, expiryDate, cv2 and postcode, which
            // AddCardStep2 must read by the same names.
            preauthCard.putExtra("postcode", mPostcode);

            preauthCard.putExtra(AddCard.JUDO_META_DATA, "");
            // Its result comes back through onActivityResult under ACTION_PREAUTH.
            startActivityForResult(preauthCard, ACTION_PREAUTH);
            overridePendingTransition(R.anim.flip_activity_first, R.anim.flip_activity_final);
        }

    }

    /**
     * If being processed then show the loading spinner.
     */
    public void showLoadingSpinner(final boolean show) {
        // Posted to the UI thread, so it can be called from any thread; it also hides the keyboard
        // using the submit button's window token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.payButton).getWindowToken(), 0);

                findViewById(R.id.loadingLayout).setVisibility(show ? View.VISIBLE : View.GONE);

            }
        });

    }

    /**
     * Resolves both string resources, then wires them through the String overload.
     */
    public void setHelpText(int titleId, int msgId) {

        final String title = getString(titleId);
        final String message = getString(msgId);
        setHelpText(title, message);
    }

    public void setHelpText(final String title, final String message) {

        HelpButton helpButton = (HelpButton) findViewById(R.id.infoButtonID);

        // Layouts without the help button skip this quietly.
        if (helpButton != null) {
            helpButton.setHelpClickListener(new HelpButton.HelpClickListener() {
                @Override
                public void onClick(boolean showHelp) {
                    showMessage(title, message);
                }
            });
        }
    }



    /**
     * Posts to the UI thread because an AlertDialog must be built and shown there.
     */
    protected final void showMessage(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmation(title, msg);
            }
        });
    }

    /**
     * Dialog with an optional title, a single OK button, and dismissable by touching outside or
     * pressing back.
     */
    public final void showConfirmation(String title, String msg) {
        showConfirmation(title, msg, true, null, null);
    }

    public void showConfirmation(final String title, final String msg, final boolean isCancellable, final String buttonTitle, final Runnable buttonAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!BaseData.isBlank(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setCancelable(isCancellable);

        // With no custom title there is only an OK button, and any buttonAction is ignored.
        if (buttonTitle == null) {
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (buttonAction != null) {
                        // The action runs on a new background thread, not the UI thread, so it
                        // must post any view changes itself.
                        new Thread(buttonAction).start();
                    }
                    dialog.dismiss();
                }
            });

            // A Cancel button is added only with a custom button title and a cancellable dialog.
            if (isCancellable) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
        }

        builder.show();
    }
}
