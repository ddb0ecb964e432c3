/*
 * Collects a house number for a pickup location and then hands off to DestinationActivity. The
 * caller passes a LocationDetails under "location_item" through show(), and onCreate reads it back
 * and fills in the address and post code labels. A text watcher enables the Next button and swaps
 * the flashing arrow for a clear icon whenever the field holds text. Enter or Next calls
 * goToDestination, which writes the number into the same LocationDetails, forwards it, and leaves
 * through a collapse animation.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

public class HouseNumberActivity extends AmberActivity {

	private LocationDetails mLocationDetails;
	private ImageView imgArrow;
	private SearchEditText searchText;
	private Button btnRegister;
	private Context ctx;

	/**
	 * The extra key must match the one onCreate reads, and the slide-in-right transition pairs
	 * with the slide-out-right used on back and up.
	 */
	public static void show(Activity pActivity, LocationDetails pData) {
		Intent intent = new Intent(pActivity, HouseNumberActivity.class);
		intent.putExtra("location_item", pData);
		pActivity.startActivity(intent);
		pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_house_number);

		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);

		// setDisplayOptions replaces every display flag, so only the custom view stays on until
		// setDisplayHomeAsUpEnabled turns the up arrow back on.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_with_button);
		getSupportActionBar().setTitle("Pick Up");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Kept so the anonymous listeners below can reach the activity as a Context.
		ctx = this;
		Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept, R.color.orange);
		((ImageView) findViewById(R.id.imgDone)).setImageDrawable(drawable);

		imgArrow = (ImageView) findViewById(R.id.img_arrow);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setText(getString(R.string.lb_next));
		// Stays disabled until the text watcher sees non-empty input.
		btnRegister.setEnabled(false);
		btnRegister.setVisibility(View.VISIBLE);
		searchText = (SearchEditText) findViewById(R.id.etxt_house_no);
		searchText.addTextChangedListener(mHouseNoListener);
		
		// If the activity is started without this extra, the result is null and the label setup
		// below throws, so callers must go through show().
		mLocationDetails = (LocationDetails) getIntent().getParcelableExtra("location_item");

		imgArrow.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
		imgArrow.startAnimation(animation);
		initInputField();

        // Simulate a tap on the field so it gets focus and the keyboard opens
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	// The DOWN and UP events at the view's 0,0 corner together form one full tap,
            	// which focuses the field.
            	searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            	searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 300);

		searchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(final View v, int keyCode, final KeyEvent event) {

				// Only the key-down half of Enter navigates, so one press goes forward once, and
				// returning false still lets the EditText handle the key itself.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_ENTER)) {
					goToDestination();
			}
				return false;
			}
		});
		
		UiUtils.setText(findViewById(R.id.rootView), R.id.txt_address, mLocationDetails.getTitle(true));
		// String concatenation turns the subtitle into text, so a null subtitle would display as
		// "null".
		UiUtils.setText(findViewById(R.id.rootView), R.id.txt_post_code, "" + mLocationDetails.getSubTitle(true));
		
		initAnimations();
		
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToDestination();
			}
		});
		
	}

	/**
	 * Each view gets its own loaded animation instance, so the three expansions run independently.
	 */
	private void initAnimations() {
		Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
		Animation expandPostCode = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
		Animation expandNumber = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
		
		findViewById(R.id.txt_address).setVisibility(View.VISIBLE);
		findViewById(R.id.txt_address).startAnimation(expand);
		findViewById(R.id.txt_post_code).setVisibility(View.VISIBLE);
		findViewById(R.id.txt_post_code).startAnimation(expandPostCode);
		findViewById(R.id.ly_txt_number).setVisibility(View.VISIBLE);
		findViewById(R.id.ly_txt_number).startAnimation(expandNumber);
	}
	
	/**
	 * Navigation runs in onAnimationStart, so the next activity starts and this one finishes as
	 * the 200 ms collapse begins, not when it ends. A null intent only finishes the screen.
	 */
	private void exitAnimations(final Intent intent){
		final Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
		collapse.setDuration(200);
		collapse.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(intent != null){
					startActivity(intent);
				}
				HouseNumberActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.txt_pickup).setVisibility(View.INVISIBLE);
			}
		});
		
		findViewById(R.id.txt_pickup).startAnimation(collapse);
	}
	
	/**
	 * Any exception from reading the field or building the intent is printed and swallowed, and
	 * the user stays on this screen.
	 */
	private void goToDestination(){
		try {
			mLocationDetails.house = UiUtils.getValidValue(findViewById(R.id.rootView) , R.id.etxt_house_no , null , false);
			Intent intent = new Intent(HouseNumberActivity.this, DestinationActivity.class);
			// The updated LocationDetails travels under "pickupLocation", and "fromHouse" marks
			// where it came from.
			intent.putExtra("pickupLocation", mLocationDetails);
			intent.putExtra("fromHouse", true);
			exitAnimations(intent);
			
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
	
	private TextWatcher mHouseNoListener = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String houseNo = s.toString();
			
			// Non-empty text enables Next, stops and hides the arrow, and shows a right-hand cross
			// icon. The padding values are raw pixels: 50 left and 20 right.
			if(!TextUtils.isEmpty(houseNo)){
				btnRegister.setEnabled(true);
				searchText.setBackgroundResource(R.drawable.edit_search_normal);
				imgArrow.clearAnimation();
				Drawable crossIcon = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);
				searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, crossIcon, null);
				searchText.setPadding(50, 0, 20, 0);
				imgArrow.setVisibility(View.GONE);
			} else {
				// Emptying the field reverses this, but it does not restart the flashing; the
				// cross handler does that.
				searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				imgArrow.setVisibility(View.VISIBLE);
				btnRegister.setEnabled(false);
			}
		}
	};
	
	/**
	 * Handles taps on the SearchEditText's compound drawables.
	 */
	private void initInputField() {
		searchText.addTextChangedListener(mHouseNoListener);

		searchText.setDrawableClickListener(new SearchEditText.DrawableClickListener() {
			public void onClick(SearchEditText.DrawableClickListener.DrawablePosition target) {
				switch (target) {
					// RIGHT is where the cross icon sits. Clearing the text fires the watcher's
					// empty branch, and then the arrow flashing starts again.
					case RIGHT:
						searchText.setText("");
						Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.flashing);
						imgArrow.startAnimation(animation);
						break;

					default:
						break;
				}

			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
			// Up finishes this screen with the same reverse slide that back uses.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Overrides the default exit with a slide back to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
