/*
 * Shows a confirmation screen after a booking, built from single fields that show copies out of a
 * Booking into extras. onCreate fills in the address, booking time and passengers. It adds a
 * payment card (loaded from the database by cardId), a fare and a destination only when present,
 * and schedules a rating notification at the booking time. The up button and onDone return to
 * HomeActivity with CLEAR_TOP, while the feedback button opens LeaveFeedbackActivity and closes
 * this screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.beldanor.lib.NotificationIntentService;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CompletionActivity extends AmberActivity {

    private FrameLayout mRootView;
    private ActionBar mActionBar;

    /**
     * Each field gets its own extra key, which onCreate reads back, so renaming a key here means
     * renaming it there. "passengers" holds numberOfPassengers and "num_passengers" holds
     * getPassengers().
     */
    public static void show(Activity pActivity, Booking data) {

        Intent intent = new Intent(pActivity, CompletionActivity.class);

        intent.putExtra("destination", data.address);
        intent.putExtra("post_code", data.postCode);
        intent.putExtra("reference", data.bookCustomerReference);
        intent.putExtra("booking_time", data.bookingTime);
        intent.putExtra("num_passengers", data.getPassengers());
        intent.putExtra("passengers", data.numberOfPassengers);
        intent.putExtra("paymentType", data.paymentType);
        intent.putExtra("cardId", data.cardId);
        intent.putExtra("fareEstimate",data.fareEstimate);
        intent.putExtra("destinationAddress",data.destinationAddress);
        intent.putExtra("destinationPostcode",data.destinationPostcode);

        pActivity.startActivity(intent);


    }




    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_completion);

        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);

        TextView actionBarTitle = (TextView) findViewById(R.id.ab_title);
        actionBarTitle.setText(R.string.lb_booking_complete);

        UiUtils.setText(mRootView, R.id.txt_address, getIntent().getStringExtra("destination"));

        // Defaults: 0 passengers, and paymentType and cardId of -1; a paymentType of -1 leaves the
        // card section hidden.
        Integer passengers = getIntent().getIntExtra("passengers", 0);
        Integer paymentType = getIntent().getIntExtra("paymentType",-1);
        long cardId = getIntent().getLongExtra("cardId", -1);
        // Looked up before it is known to be needed; the card is only read when paymentType is not
        // -1.
        Card card = AmberDataHelper.getCardFromDataBase(cardId);



        long bookingTime = getIntent().getLongExtra("booking_time", 0);
        // Uses the same UiUtils.convertDate as the booking details screen, so both show the time
        // alike.
        String bookingTimeText =  UiUtils.convertDate(bookingTime, this);

        UiUtils.setText(mRootView,R.id.txt_booking_time,bookingTimeText);

        UiUtils.setText(mRootView, R.id.txt_post_code, getIntent().getStringExtra("post_code"));

        long bookingTimeN = getIntent().getLongExtra("booking_time", 0);
        // Schedules the rating prompt for the booking time read from the same extra.
        NotificationIntentService.generateNotificationInTime(this,"How would you rate our service?",bookingTimeN);


        if(paymentType != -1){

            findViewById(R.id.lyCard).setVisibility(View.VISIBLE);
            findViewById(R.id.separator).setVisibility(View.VISIBLE);

            ImageView img = (ImageView)findViewById(R.id.ic_card);
            img.setImageResource(card.getTypeCompletion());

            // Appends " Card" unless the name already contains "card" in any case: "Debit" becomes
            // "Debit Card", while "Debit card" stays as it is.
            if(card.cardName.toLowerCase().contains("card")) {
                ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method) +" "+ card.cardName);
            }
            else{
                ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method) +" "+card.cardName + " Card");
            }

            ((TextView)findViewById(R.id.numberCard)).setText("**** " + card.cardLastfour);
        }

        // Counts below 5, including the default 0, show the range "1-4"; 5 or more show the
        // "num_passengers" string.
        if(passengers < 5) {

            UiUtils.setText(mRootView, R.id.txt_passengers, "1-4" + getString(R.string.lb_passengers_space));

        } else {

            UiUtils.setText(mRootView, R.id.txt_passengers, getIntent().getStringExtra("num_passengers") + getString(R.string.lb_passengers_space));
        }

        String fareEstimate = getIntent().getStringExtra("fareEstimate");
        // An empty fare hides the fare row; the separator is shown whenever a card or a fare is
        // present.
        if(fareEstimate.isEmpty()){
            findViewById(R.id.lyFare).setVisibility(View.GONE);
        }else {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            findViewById(R.id.lyFare).setVisibility(View.VISIBLE);
            UiUtils.setText(mRootView, R.id.farePrice, fareEstimate);
        }

        String destinationPostcode = getIntent().getStringExtra("destinationPostcode");
        String destinationAddress = getIntent().getStringExtra("destinationAddress");

        // The destination shows only when both address and postcode are non-empty; if either is
        // empty, all three views are hidden.
        if(!destinationAddress.isEmpty() && !destinationPostcode.isEmpty()){
            findViewById(R.id.lb_to).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_address_dest).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
            UiUtils.setText(mRootView,R.id.txt_address_dest,destinationAddress);
            UiUtils.setText(mRootView,R.id.txt_post_code_dest,destinationPostcode);
        }else{
            findViewById(R.id.lb_to).setVisibility(View.GONE);
            findViewById(R.id.txt_address_dest).setVisibility(View.GONE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.GONE);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
                onDone(null);
                result = true;
                break;

            default:
                result =  super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * CLEAR_TOP brings an existing HomeActivity forward and closes the activities above it, and
     * finish removes this screen. The up button passes null because v is never read.
     */
    public void onDone(View v) {

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Finishing first means back from the feedback screen does not return here.
     */
    public void onFeedBackClicked(View v){
        LeaveFeedbackActivity.show(this);
        finish();
    }
}
