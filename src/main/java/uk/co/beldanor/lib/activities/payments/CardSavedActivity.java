/*
 * Shows a confirmation for a card passed in as the "card" extra, displaying its last four digits,
 * expiry month and year, and name. Both buttons open ListCardsActivity and finish this screen: one
 * with a "payment" flag to add another card, and one with a "displayPopup" flag plus the card
 * itself.
 */
package uk.co.beldanor.lib.activities.payments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CardSavedActivity extends AmberActivity {
    private Card card;
    private TextView monthCard;
    private TextView yearCard;
    private TextView nameCard;
    private TextView lastFour;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_card_saved);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        lastFour = (TextView) findViewById(R.id.lastFourCard);
        monthCard = (TextView) findViewById(R.id.monthCard);
        yearCard = (TextView) findViewById(R.id.yearCard);
        nameCard = (TextView) findViewById(R.id.nameCard);
        // The "card" extra is required, since its fields are read straight away without a null
        // check.
        card = getIntent().getParcelableExtra("card");

        lastFour.setText(card.cardLastfour);
        monthCard.setText(card.getMonth());
        yearCard.setText(card.getYear());
        nameCard.setText(card.cardName);

        Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_add_another_card, R.color.orange);
        ((Button)findViewById(R.id.addOtherCard)).setBackground(drawable);
    }

    public void onClickAnother(View v){
        Intent i = new Intent(this, ListCardsActivity.class);
        // The "payment" flag is all that distinguishes this navigation from onClickDone.
        i.putExtra("payment", true);
        startActivity(i);
        // Finishing removes this screen from the back stack, so back from the card list does not
        // return here.
        finish();
    }

    public void onClickDone(View v){
        Intent i = new Intent(this, ListCardsActivity.class);
        i.putExtra("displayPopup", true);
        // The card is passed back so the list screen can show it in the popup requested by the
        // "displayPopup" flag.
        i.putExtra("card",card);
        startActivity(i);
        finish();
    }

}
