/*
 * Tells the user the service is fully booked and shows a clock time. show() passes a millisecond
 * timestamp as an extra, onCreate stores it, init formats it into the time view, and onOk closes
 * the screen.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.utils.Analytics;

public class FullyBookedActivity extends AmberActivity {

	private TextView mTvTime;
	private long mTargetTime;

	public static void show(Activity context, long time) {
		Intent intent = new Intent(context, FullyBookedActivity.class);
		intent.putExtra("extraTime", time);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fully_booked);
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);


		mTvTime = (TextView) findViewById(R.id.tv_time);
		// A missing extra gives 0, the epoch, which is then formatted as that instant's local
		// time.
		mTargetTime = getIntent().getLongExtra("extraTime", 0);
		init();
		Analytics.logEvent("FULLY_BOOKED_ALERT");
	}

	@SuppressLint("SimpleDateFormat")
	private void init(){
		Date date = new Date(mTargetTime);
		// HH:mm is 24-hour in the device time zone, so an afternoon time such as 14:05 shows as
		// "14:05".
		Format format = new SimpleDateFormat("HH:mm");
		mTvTime.setText(format.format(date));
	}

	public void onOk(View button){
		finish();
	}
}
