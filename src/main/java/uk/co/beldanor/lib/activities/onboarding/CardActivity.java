/*
 * Shows the card onboarding screen once, since creating it clears the first-launch flag that the
 * splash checks. Its two button handlers either open the card list in payment mode or go home, and
 * both finish this screen.
 */
package uk.co.beldanor.lib.activities.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;

public class CardActivity extends AmberActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_onboarding_card);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // Cleared as soon as the screen is created, so it is not offered again even if the user
        // leaves without pressing either button.
        AmberApp.getSettings().setCardFirstLaunch(false);
    }

   public void enterCardDetails(View v){
       Intent intent = new Intent(this, ListCardsActivity.class);
       intent.putExtra("payment", true);
       startActivity(intent);
       overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
       finish();
   }

    public void skip(View v){
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
        finish();
        }
}
