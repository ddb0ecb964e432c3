/*
 * Collects the last details needed to register a payment card. The card number, expiry, CV2,
 * postcode and a required consumer object arrive as intent extras. The user enters an e-mail
 * address and a card label. The label is either picked from a radio group or typed into a name
 * field, which replaces the group when the "other" option is chosen. The pay button and the
 * keyboard's done actions all call performPayment, which validates through makeCardPayment and
 * then registers the card asynchronously behind a loading overlay. The callback finishes the
 * activity with RESULT_OK and the receipt, or with result code 2 and an error intent.
 */
package uk.co.beldanor.lib.activities.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrono.android.api.JudoPaymentCallback;
import com.talrono.android.api.TransactionProcessingApiService;
import com.talrono.android.api.data.Card;
import com.talrono.android.api.data.CardAddress;
import com.talrono.android.api.data.Consumer;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.library.JudoSDKManager;
import com.talrono.android.library.ui.CardEntryView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

public class AddCardStep2 extends AmberActivity {

    /* Class constants -------------------------------------------------------------------------- */
    private static final String TAG = "com.talrono.android";
    private ActionBar actionBar;

    private SearchEditText cardName;
    private RadioGroup radioCardGroup;
    private EditText email;
    CardEntryView cardEntryView;
    Bundle judoMetaData;
    /**
     * Must be non-null: onCreate throws if the launching intent does not supply it, and it is
     * later passed to registerCard.
     */
    Consumer judoConsumer;
    String postcode;
    /**
     * Together with expiryDate and cv2, makeCardPayment calls length() on this, so these extras
     * are expected to be present. An empty string counts as a missing value.
     */
    String cardNo ;
    String expiryDate;
    String cv2 ;
    /* ------------------------------------------------------------------- Lifecycle callbacks -- */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.token_payment_step2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // Setting only the custom-view flag hides the default title, so the visible title is the
        // ab_title text set on the custom layout below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);

        TextView title = (TextView) findViewById(R.id.ab_title);

        title.setText(R.string.add_card);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        judoConsumer = getIntent().getParcelableExtra("TalroNo-consumer");
        cardNo = getIntent().getStringExtra("cardNo");
        expiryDate = getIntent().getStringExtra("expiryDate");
        cv2 = getIntent().getStringExtra("cv2");
        postcode = getIntent().getStringExtra("postcode");

        // Check required extras and load into the view

        if (judoConsumer == null) {
            // Only the consumer is checked here; the card string extras pass through unchecked to
            // makeCardPayment.
            throw new IllegalArgumentException("JUDO_CONSUMER must be supplied");
        }

        judoMetaData = getIntent().getBundleExtra("TalroNo-yourPaymentMetaData");

        email = (EditText) findViewById(R.id.etxt_email);
        // The stored address is filled in before the TextWatcher below is attached, so this does
        // not toggle the pay button; its first visibility comes from the layout until the user
        // edits the field.
        email.setText(AmberApp.getSettings().getEmail());
        final Drawable imageEmail = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_email_card, R.color.orange);
        email.setCompoundDrawablesWithIntrinsicBounds(imageEmail, null, null, null);

        cardName = (SearchEditText) findViewById(R.id.etxt_card_name);
        final Drawable imageCross = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_cross, R.color.orange);
        cardName.setCompoundDrawablesWithIntrinsicBounds(null, null, imageCross, null);

        radioCardGroup = (RadioGroup) findViewById(R.id.radioCard);

        radioCardGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 final int checkedId) {
                        // Choosing "other" slides the free-text name field in and the radio group
                        // out, then swaps their visibility so only the name field stays on screen.
                        if (checkedId == R.id.radioOther) {

                            Animation anRight = AnimationUtils.loadAnimation(
                                    AddCardStep2.this.getApplicationContext(),
                                    R.anim.slide_in_right);
                            Animation anLeft = AnimationUtils.loadAnimation(
                                    AddCardStep2.this.getApplicationContext(),
                                    R.anim.slide_out_left);

                            cardName.startAnimation(anRight);
                            radioCardGroup.startAnimation(anLeft);

                            cardName.setVisibility(View.VISIBLE);
                            radioCardGroup.setVisibility(View.GONE);

                            // requestFocus returns true only when the field actually took focus,
                            // so the keyboard is opened only in that case.
                            if (cardName.requestFocus()) { // if field was focused
                                UiUtils.showSoftKeyboard(cardName);
                            }
                        } else {
                            // Any other option only hides the keyboard. This branch also runs when
                            // the cross handler below re-checks the personal button.
                            UiUtils.hideSoftKeyboard(cardName);
                        }
                    }
                });

        final Drawable checked = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_selected_tick, R.color.orange);
        // A StateListDrawable uses the first entry whose states match. A checked button gets the
        // orange-tinted tick and any unchecked button gets the plain tick.
        StateListDrawable tickStates = new StateListDrawable();
        tickStates.addState(new int[]{android.R.attr.state_checked}, checked);
        tickStates.addState(new int[]{-android.R.attr.state_checked}, ContextCompat.getDrawable(this, R.drawable.ic_tick));
        tickStates.addState(new int[]{android.R.attr.state_pressed}, checked);

        RadioButton rbPersonal = (RadioButton) findViewById(R.id.radioPersonal);
        // Only the personal button gets the custom tick drawable.
        rbPersonal.setButtonDrawable(tickStates);

        cardName.setDrawableClickListener(new SearchEditText.DrawableClickListener() {
            @Override
            public void onClick(SearchEditText.DrawableClickListener.DrawablePosition target) {
                switch (target) {

                    // Tapping the right-hand cross reverses the "other" switch. It clears the
                    // typed name, animates the field out and the group back in, and restores the
                    // group's visibility.
                    case RIGHT:
                        cardName.setText("");
                        Animation anRight = AnimationUtils.loadAnimation(
                                AddCardStep2.this.getApplicationContext(),
                                R.anim.slide_out_right);
                        Animation anLeft = AnimationUtils.loadAnimation(
                                AddCardStep2.this.getApplicationContext(),
                                R.anim.slide_in_left);

                        cardName.startAnimation(anRight);
                        radioCardGroup.startAnimation(anLeft);

                        cardName.setVisibility(View.GONE);
                        radioCardGroup.setVisibility(View.VISIBLE);

                        radioCardGroup.requestFocus();

                        RadioButton rb = (RadioButton) findViewById(R.id.radioPersonal);
                        // Checking the personal button fires the group listener with a non-"other"
                        // id, which hides the keyboard.
                        rb.setChecked(true);

                        rb = (RadioButton) findViewById(R.id.radioOther);
                        rb.setChecked(false);

                        break;
                }
            }
        });
        // add the listener so it will tries to connect to the internet when
        // pressing "enter"
        email
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // On "next", focus moves to whichever label control is visible. The
                        // keyboard is hidden for the radio group and shown for the name field.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {

                            if (radioCardGroup.getVisibility() == View.VISIBLE) {
                                radioCardGroup.requestFocus();
                                UiUtils.hideSoftKeyboard(cardName);
                            } else {
                                cardName.requestFocus();
                                UiUtils.showSoftKeyboard(cardName);
                            }

                            handled = true;
                        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                            performPayment();
                            handled = true;
                        }

                        // Returning true consumes the action, so the keyboard does not apply its
                        // default handling; any other action id is left to the default.
                        return handled;
                    }
                });

        email.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Only show the pay button while the e-mail address is valid
                if (UiUtils.validEmailAddres(s.toString())) {
                    // For example, typing "a@b" is shown or hidden according to
                    // UiUtils.validEmailAddres, and the check is re-run on every edit.
                    findViewById(R.id.payButton).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.payButton).setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });



        // Only the "done" action submits from the name field; other actions return false and keep
        // their default behaviour.
        cardName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            performPayment();
                            handled = true;
                        }

                        return handled;
                    }
                });

        findViewById(R.id.payButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        performPayment();
                    }
                });

    }

    /**
     * This is the single submit entry point. Any exception from makeCardPayment, including
     * InvalidDataException, is logged and shown as a short toast instead of crashing the activity.
     * Prefixing with an empty string yields a String even when the message is null.
     */
    public void performPayment() {
        try {
            makeCardPayment();

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Delegates to onBackPressed so this control gets the same flip transition as the system back
     * key.
     */
    public void onClickToggle(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, and the transition is overridden right after
        // so the exit uses the flip animations.
        overridePendingTransition(R.anim.flip_activity_first,
                R.anim.flip_activity_final);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up button explicitly reports RESULT_CANCELED before finishing, with the same
                // flip transition as back.
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.flip_activity_first,
                        R.anim.flip_activity_final);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the entered details and registers the card with the payment
     * backend by making an async call. The result is returned to the caller
     * of this Activity.
     *
     * @throws InvalidDataException Thrown if the Card details are invalid
     */
    public void makeCardPayment() throws InvalidDataException {

        // valid is a status code: 2 means everything passed, 0 means a required card field or
        // label is empty, and 1 means the e-mail is invalid.
        int valid = 2;
        String name = "";
        if (cardNo.length() == 0 || expiryDate.length() == 0 || cv2.length() == 0)
            valid = 0;

        // The label comes from the free-text field when it is showing, otherwise from the text of
        // the checked radio button.
        if (cardName.getVisibility() == View.VISIBLE) {
            if (cardName.getText().length() == 0)
                valid = 0;
            else
                name = cardName.getText().toString();
        } else {
            // get selected radio button from radioGroup
            int selectedId = radioCardGroup.getCheckedRadioButtonId();

            // find the radiobutton by returned id
            RadioButton radioCard = (RadioButton) findViewById(selectedId);
            name = radioCard.getText().toString();
        }

        // This check runs after the others and overwrites valid. For example, an empty cardNo sets
        // valid to 0, an invalid e-mail then sets it to 1, and the user sees only the wrong-e-mail
        // message.
        if (!UiUtils.validEmailAddres(email.getText().toString())) {
            valid = 1;
        }

        if (valid == 0) {
            Toast.makeText(this, "" + getString(R.string.all_required_card),
                    Toast.LENGTH_SHORT).show();
        } else if (valid == 1) {
            Toast.makeText(this, "" + getString(R.string.err_wrong_email),
                    Toast.LENGTH_SHORT).show();
        } else if (!ServerFacade.isOnline(this)) {
            Toast.makeText(this, R.string.msg_newtwork_unavailable,
                    Toast.LENGTH_SHORT).show();
        } else {

            // Copied into a final local so the anonymous callback can read it.
            final String finalName = name;

            CardAddress cardAddress = new CardAddress();
            Card card = Card.initCardFromDetails(cardNo, expiryDate, cv2, cardAddress);
            // The postcode is set after the Card is built. The same CardAddress instance is also
            // passed to registerCard, so the request carries the postcode.
            cardAddress.setPostCode(postcode);

            // The overlay is shown before the asynchronous call. Only the error path hides it
            // again, because the success path finishes the activity.
            showLoadingSpinner(true);
            TransactionProcessingApiService.registerCard(this, card,
                            cardAddress, judoConsumer, new JudoPaymentCallback() {
                                @Override
                                public void onPaymentSuccess(final Receipt receipt) {
                                    final Intent intent = new Intent();
                                    intent.putExtra("TalroNo-receipt", receipt);
                                    intent.putExtra("cardName", finalName);
                                    // The e-mail is read from the field when the callback runs,
                                    // not captured at submit time.
                                    intent.putExtra("email", email.getText().toString());
                                    setResult(RESULT_OK, intent);
                                    Log.d(TAG, "SUCCESS: " + receipt.toString());
                                    finish();
                                }

                                @Override
                                public void onPaymentError(final String message, final Throwable throwable) {
                                    // The overlay is hidden before finishing, and the message is
                                    // logged for diagnosis.
                                    showLoadingSpinner(false);
                                    Log.e(TAG, "ERROR: " + message);
                                    // result code 2 signals an error to the caller
                                    setResult(2, JudoSDKManager.createErrorIntent(message, throwable));
                                    finish();
                                    // Error occured while processing payment
                                }
                            }
                    );

        }

    }

    /**
     * Posts to the UI thread so it can be called from the payment callback whatever thread that
     * runs on. The keyboard is dismissed using the pay button's window token, and the
     * loadingLayout overlay is shown or hidden according to status.
     */
    public void showLoadingSpinner(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
                imm.hideSoftInputFromWindow(findViewById(R.id.payButton).getWindowToken(), 0);

                findViewById(R.id.loadingLayout).setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }


}
