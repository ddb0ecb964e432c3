/*
 * Shows an error screen whose first text line carries a caller-supplied message, with an optional
 * call-support button and two optional extra text lines. The static show methods pack these
 * options into Intent extras, and onCreate reads them back to set up the layout. Support is called
 * either from onMakeCall or when a dialog request returns RESULT_OK.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;

public class ErrorActivity extends AmberActivity {

	public ErrorActivity() {}

	public static void show(Context pContext) {
		// Defaults: empty message, call button shown, extra texts kept visible.
		ErrorActivity.show(pContext, "", true, false);
	}

	public static void show(Context pContext, String message, Boolean hasCallButton, Boolean hideText) {
		Intent intent = new Intent(pContext, ErrorActivity.class);
		intent.putExtra("message", message);
		intent.putExtra("hasCallButton", hasCallButton);
		intent.putExtra("hideText", hideText);
		pContext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_error);
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);

		// Missing extras default to true, so an Intent built without show() shows the call button
		// but hides text2 and text3.
		boolean hasCallButton = getIntent().getBooleanExtra("hasCallButton", true);
		boolean hideText = getIntent().getBooleanExtra("hideText", true);
		String message = getIntent().getStringExtra("message");

		if (!hasCallButton){
			findViewById(R.id.btn_call).setVisibility(View.GONE);

		}

		((TextView)findViewById(R.id.text1)).setText(message);

		if(hideText){
			findViewById(R.id.text2).setVisibility(View.GONE);
			findViewById(R.id.text3).setVisibility(View.GONE);
		}

		Analytics.logEvent("OPPS_ERROR_MESSAGE");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {       
		super.onActivityResult(requestCode, resultCode, data); 
		switch(requestCode) { 
			// Only an OK result for this request code places the support call; other codes are
			// ignored.
			case Dialog.REQUEST_DIALOG:
				if(resultCode == RESULT_OK){
					CallHelper call = new CallHelper(this);
					call.callSupport();
				}
				break;
		}
	}
	
	public void onDone(View button){
		finish();
	}

	public void onMakeCall(View button){
		CallHelper call = new CallHelper(this);
		call.callSupport();
	}

}
