/*
 * Lets the user rate the service, write a comment and POST both to the server. A
 * "navigateToHomeOnBackClicked" extra picks one of two layouts: a drawer layout whose sliding
 * hides the keyboard, or a plain custom action bar. A submit tap runs sendFeedBack, which builds
 * the parameters and starts FeedbackTask. The task checks connectivity, locks the inputs and shows
 * the progress dialog. It waits two seconds, posts, and on return either opens home with a
 * thank-you dialog or shows a failure toast. onDestroy cancels any running task, and in drawer
 * mode back also brings home to the front.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class LeaveFeedbackActivity extends AmberActivity {

	private TextView counter;
	private RelativeLayout lyDone;
	private EditText comment;
	/**
	 * True when the screen was opened in drawer mode; it also makes back reopen home.
	 */
	private boolean isNavigateToHomeOnBack = false;
	private FrameLayout mRootView;
	/**
	 * Holds the latest submission so onDestroy can cancel it.
	 */
	private AsyncTask<HashMap<String, String>, Void, String> mTask;
    private ProgressDialog pd;
    /**
     * True between setUiEnabled(false) and setUiEnabled(true), meaning while a request is in
     * flight.
     */
    private boolean isSending;
	
	public static void show(Activity previousActivity) {
		// Opens in the plain action-bar mode.
		show(previousActivity, false);
	}
	
	public static void show(Activity previousActivity, boolean navigateToHomeOnBackClicked) {
		Intent intent = new Intent(previousActivity, LeaveFeedbackActivity.class);
		intent.putExtra("navigateToHomeOnBackClicked", navigateToHomeOnBackClicked);
		previousActivity.startActivity(intent);
		previousActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_feedback);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		isNavigateToHomeOnBack = getIntent().getBooleanExtra("navigateToHomeOnBackClicked", false);
		
		comment = (EditText) findViewById(R.id.etxt_comment);
		counter = (TextView) findViewById(R.id.txt_counter);
		
        // Created once and reused by every submission; onPreExecute shows it and onPostExecute or
        // onDestroy dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_feedback_progress));
		
		if (isNavigateToHomeOnBack) {
			DrawerHelper dh = new DrawerHelper(this, actionBar, toolbar);
			dh.setTitleFeedback(R.string.leave_feedback_lowercase);
			
			DrawerLayout dl = (DrawerLayout)findViewById(R.id.drawer_layout);
			dl.setDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					LeaveFeedbackActivity activity = LeaveFeedbackActivity.this;
					// onDrawerSlide fires on every step of a drag, so the keyboard is hidden as
					// soon as the drawer starts to move.
					InputMethodManager imm =(InputMethodManager) activity.getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
				}
				
				@Override
				public void onDrawerStateChanged(int newState) {
				}
				
				@Override
				public void onDrawerOpened(View drawerView) {
				}
				
				@Override
				public void onDrawerClosed(View drawerView) {
				}
			});
		} else {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.action_bar_with_button);
			
			// The shared custom bar layout includes a register button that this screen does not
			// use.
			findViewById(R.id.btn_register).setVisibility(View.GONE);			
			Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept, R.color.orange);
			((ImageView) findViewById(R.id.imgDone)).setImageDrawable(drawable);

			((TextView) findViewById(R.id.actionbar_title)).setText(R.string.lb_leave_feedback);
		}
		
		// The content frame serves as the root for looking up the comment text in sendFeedBack.
		mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		
		((TextView) findViewById(R.id.done_title)).setText(R.string.submit);
		lyDone = ((RelativeLayout) findViewById(R.id.ly_done));
		lyDone.setVisibility(View.VISIBLE);
		lyDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});
		
		comment.addTextChangedListener(mTextEditorWatcher);
		// Places the cursor after any text the field already holds.
		comment.setSelection(comment.getText().length());
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	
	@Override
	protected void onDestroy() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		// A cancelled task never reaches onPostExecute, so its progress dialog is closed here.
		pd.dismiss();
		super.onDestroy();
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the characters left out of 200: a 35-character comment shows 165. No limit is
            // enforced here.
            int counting = 200 - s.length();
            counter.setText(String.valueOf(counting));
        }

        public void afterTextChanged(Editable s) {
        }
    };

	public void sendFeedBack() {
		String comment = UiUtils.getText(mRootView, R.id.etxt_comment);
		
		float rating = ((RatingBar) findViewById(R.id.rating)).getRating();
		// Math.round rounds half up, so a 3.5-star rating is sent as 4.
		int roundedRating = Math.round(rating);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("feedback", comment);
		params.put("rating", String.valueOf(roundedRating));
		params.put("uuid", AmberApp.getSettings().obtainUuid());
		params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

		// An AsyncTask can run only once, so each submit creates a fresh task.
		mTask = new FeedbackTask();
		mTask.execute(params);
	}
	
	class FeedbackTask extends AsyncTask<HashMap<String, String>, Void, String> {

		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground; AsyncTask runs
		 * onPreExecute first.
		 */
		private boolean isNetworkAvailable = false;
		
		@Override
		protected void onPreExecute() {
			// When offline, only a toast appears and the inputs stay enabled. doInBackground then
			// returns null, and onPostExecute shows no failure message.
			if (!ServerFacade.isOnline(LeaveFeedbackActivity.this)) {
				isNetworkAvailable = false;
				Toast.makeText(LeaveFeedbackActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				Analytics.logEvent("SUBMIT_FEEDBACK_BUTTON"); 
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard((EditText) findViewById(R.id.etxt_comment));
				setUiEnabled(false);
				pd.show();
			}			
		}
		
		protected String doInBackground(HashMap<String, String>... params) {
			String response = null;
			if (isNetworkAvailable) {
				try {
				
					// Keeps the progress dialog up for at least two seconds. An interrupt from
					// cancel(true) lands in the InterruptedException branch and leaves the
					// response null.
					Thread.sleep(2000);
					// Any non-null response counts as success, and the body is never inspected.
					response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/feedback", params[0]);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			setUiEnabled(true);
			
			// A null result with the network up means the request failed. A null result offline
			// was already reported in onPreExecute.
			if (result == null) {
				if (isNetworkAvailable) {
					onFeedbackFailed("Server unavailable");
				}
			}
			else {
				onFeedbackSuccess();
			}
		}
		
	}
	
	private void setUiEnabled(boolean isEnabled) {
		findViewById(R.id.etxt_comment).setEnabled(isEnabled);
		findViewById(R.id.rating).setEnabled(isEnabled);
		isSending = !isEnabled;
		// Rebuilds the options menu after the sending state changes.
		invalidateOptionsMenu();
	}
	
	private void onFeedbackSuccess() {
		// Opens home and finishes this screen before showing the confirmation dialog.
		HomeActivity.show(this);
		finish();
		Dialog.show(this, getString(R.string.msg_thakx_for_feedback), getString(R.string.lb_fb_confirmed), false);
	}

	private void onFeedbackFailed(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Its public View signature fits an android:onClick binding in a layout.
	 */
	public void onHome(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// In drawer mode, back also brings the home screen to the front after the normal finish.
		if (isNavigateToHomeOnBack) {
			HomeActivity.showOnTop(LeaveFeedbackActivity.this);
		}
	}
}
