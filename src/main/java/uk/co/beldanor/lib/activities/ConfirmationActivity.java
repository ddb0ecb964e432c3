/*
 * Collects a four-digit registration code in four single-digit fields, posts it with a phone
 * number and a device uuid to the server, and on success sends the user on to onboarding or home.
 * onCreate wires the fields: text watchers keep one masked digit per field, each field also gets a
 * FocusForwardDelegate for the next field, and the confirm button appears once all four digits are
 * present. onConfirm builds the parameters and runs ConfirmationTask, which checks connectivity,
 * posts off the UI thread and then calls onConfirmed or shows a failure toast. Whether the
 * launching intent carries a "telephone" extra sets the mode, which decides the number sent, where
 * back navigation goes and whether credentials are saved.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.tools.FocusForwardDelegate;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.PasscodeEditText;

public class ConfirmationActivity extends AmberActivity implements View.OnFocusChangeListener {

	/**
	 * Milliseconds a typed digit stays visible before the field's text is set again, which masks
	 * it.
	 */
	private static final int CHARACTER_VISIBILITY_INTERVAL = 120;
	private final static String TAG = "ConfirmationActivity";
	private PasscodeEditText mDigit1;
	private PasscodeEditText mDigit2;
	private PasscodeEditText mDigit3;
	private PasscodeEditText mDigit4;

	private Button btnRegister;
    private ProgressDialog pd;
    /**
     * True once all four fields hold a digit; it drives whether the confirm button is enabled, and
     * setUiEnabled also overwrites it.
     */
    private boolean isEnteredPassCode = false;
	/**
	 * True when the intent has no "telephone" extra: the number then comes from Settings, the up
	 * arrow is hidden, back returns to RegistrationActivity, registerAddresses are imported and no
	 * credentials are saved.
	 */
	private boolean isConfirmRegMode = true;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_confirmation);
		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Marks a code as pending; only onConfirmed clears it, so cancelling or failing leaves it
		// set.
		AmberApp.getSettings().setWaitingForCode(true);
		isConfirmRegMode = TextUtils.isEmpty(getIntent().getStringExtra("telephone"));

		mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.lb_confirmation);
		// Overrides the earlier setDisplayHomeAsUpEnabled(true), so the up arrow shows only when a
		// telephone extra was passed.
		mActionBar.setDisplayHomeAsUpEnabled(!isConfirmRegMode);

		mDigit1 = (PasscodeEditText) findViewById(R.id.etxt1);
		mDigit2 = (PasscodeEditText) findViewById(R.id.etxt2);
		mDigit3 = (PasscodeEditText) findViewById(R.id.etxt3);
		mDigit4 = (PasscodeEditText) findViewById(R.id.etxt4);

		pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setText(getString(R.string.lb_done));
		btnRegister.setEnabled(false);
		// The button stays hidden and disabled until onPassCodeEntered counts four digits.
		btnRegister.setVisibility(View.GONE);


		setPasswordMode(mDigit1);
		setPasswordMode(mDigit2);
		setPasswordMode(mDigit3);
		setPasswordMode(mDigit4);

        // Links each field to the one before it; PasscodeEditText uses previous to move
        // focus backwards.
        mDigit4.previous = mDigit3;
        mDigit3.previous = mDigit2;
        mDigit2.previous = mDigit1;

		initListeners();

		mDigit1.requestFocus();
		showKeyboard();

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm(btnRegister);
			}
		});
	}

	private void showKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void setPasswordMode(EditText editText) {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}


    /**
     * In confirm-registration mode this defers to onBackPressed, which logs the cancellation
     * itself; otherwise it jumps to HomeActivity and logs here.
     */
    public void onHome(View v) {
		if(isConfirmRegMode) {
			onBackPressed();
		} else {
			//back to home
			startHomeActivity();
			Analytics.logEvent("PASSCODE_CANCELLED");
		}
    }


    /**
     * In confirm-registration mode the intent extra is empty, so the stored number is sent
     * instead; only the key names are logged, not the values.
     */
    public void onConfirm(View button) {
		UiUtils.hideSoftKeyboard(mDigit4);
		HashMap<String,String> params = new HashMap<String, String>();
		String telephone = getIntent().getStringExtra("telephone");

		if(isConfirmRegMode){
			params.put("telephone", AmberApp.getSettings().getPhoneNumber());
		} else {
			params.put("telephone", telephone);
		}
		params.put("registrationCode", getPassCode());
		params.put("uuid", AmberApp.getSettings().obtainUuid() );
        Log.d(TAG, "sending params: " + params.keySet());
        new ConfirmationTask().execute(params);
	}

    @Override
    public void onBackPressed() {
		// Both branches log the cancellation; the registration branch starts RegistrationActivity
		// without finishing this activity.
		if(isConfirmRegMode) {
			//back to registration
			Intent intent = new Intent(this, RegistrationActivity.class);
			startActivity(intent);
		} else {
			//back
			super.onBackPressed();
		}
		Analytics.logEvent("PASSCODE_CANCELLED");
    }


	/**
	 * Runs on the UI thread from onPostExecute after the server reports success; it finishes this
	 * activity after choosing the next screen.
	 */
	private void onConfirmed(JSONObject registration) {

		try {		//update locations
			if(isConfirmRegMode) {
				// A missing "registerAddresses" array throws JSONException, which is logged, and
				// sign-in still completes; an empty array skips the update.
				JSONArray arrayJson = registration.getJSONArray("registerAddresses");
				if (arrayJson.length() > 0) {
					AmberDataHelper.updateLocationsFromJson(arrayJson);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setResult(Activity.RESULT_OK);
		AmberApp.getSettings().setSignedInd(true);
		AmberApp.getSettings().setWaitingForCode(false);

    	// Boolean.valueOf yields true only for "true" in any letter case, so any other resource
    	// value sends the user straight home.
    	if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active))
			    && AmberApp.getSettings().getCardFirstLaunch()) {
			startOnBoarding();
	    } else startHomeActivity();

        // Runs after the next activity is started; it stores anything only outside
        // confirm-registration mode.
        trySaveCredentials();

		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
	        AmberApp.checkAppseeUserId();

		finish();
	}

	private void startHomeActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		// If HomeActivity is already in the task, the activities above it are removed instead of
		// stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startOnBoarding() {
		Intent intent = new Intent(this, CardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void trySaveCredentials() {
        if(!isConfirmRegMode) {
			String telephone = getIntent().getStringExtra("telephone");
            Settings settings = AmberApp.getSettings();
	        settings.setPhoneNumber(telephone);
	        settings.setUserName(getIntent().getStringExtra("name"));
	        // The stored email is left untouched when no extra was passed, while the name is
	        // written even if its extra is absent.
	        if (getIntent().getStringExtra("email") != null) {
		        settings.setUserMail(getIntent().getStringExtra("email"));
	        }
        }
    }


    @SuppressLint("NewApi")
    public void changeBackground(EditText editText, Drawable drawable) {
        // View.setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            editText.setBackgroundDrawable(drawable); // Support version  below API Level 16
        } else {
            editText.setBackground(drawable);
        }
    }

	public void onConfirmationFailed(String pMessage) {
		Toast.makeText(this, pMessage, Toast.LENGTH_SHORT).show();
	}


	// user input feature

	private void initListeners() {

		// Each field's CusotmTextWatcher is added before its FocusForwardDelegate, and watchers
		// run in the order added, so the digit is trimmed first; the fourth field skips the
		// delayed re-set, so its passcode check runs at once.
		mDigit3.addTextChangedListener(new CusotmTextWatcher(mDigit3));
		mDigit2.addTextChangedListener(new CusotmTextWatcher(mDigit2));
		mDigit1.addTextChangedListener(new CusotmTextWatcher(mDigit1));
		mDigit4.addTextChangedListener(new CusotmTextWatcher(mDigit4, false));

		mDigit1.addTextChangedListener(new FocusForwardDelegate(mDigit2));
		mDigit2.addTextChangedListener(new FocusForwardDelegate(mDigit3));
		mDigit3.addTextChangedListener(new FocusForwardDelegate(mDigit4));
		mDigit4.addTextChangedListener(new FocusForwardDelegate(null));



		mDigit1.setOnFocusChangeListener(this);
		mDigit2.setOnFocusChangeListener(this);
		mDigit3.setOnFocusChangeListener(this);
		mDigit4.setOnFocusChangeListener(this);

		//ENTER Submit
		mDigit4.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// Enter on the fourth field submits with whatever digits are present, even
						// while the button is hidden.
						onConfirm(null);
					}
				}
				// Returning false lets the key event continue to the field's default handling.
				return false;
			}
		});
	}

	/**
	 * Keeps a field to one digit and masks it: a keyboard edit starts a thread that, after the
	 * interval, re-sets the same text through mUpdator, and that re-entry takes the else branch to
	 * check the passcode.
	 */
	private class CusotmTextWatcher implements TextWatcher {
		private volatile String mCurrentChar;
		private EditText mSubject;
		private String mPrevString;
		private boolean isFromKeybord = true;
		private boolean isUseHack = true;


		private CusotmTextWatcher(EditText pSubject) {
			mSubject = pSubject;
		}

		public CusotmTextWatcher(EditText pSubject, boolean pIsUseHack) {
			mSubject = pSubject;
			isUseHack = pIsUseHack;

		}

		/**
		 * Clearing isFromKeybord before setText makes the afterTextChanged call that setText
		 * triggers skip the delayed re-set.
		 */
		private Runnable mUpdator = new Runnable() {
			@Override
			public void run() {
				isFromKeybord = false;
				mSubject.setText(mCurrentChar);
			}
		};

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Snapshot of the text before the edit, used below to isolate the newly typed
			// character.
			mPrevString = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			changeBackground(mSubject, getResources().getDrawable(R.drawable.bg_edit_code_full));

			mCurrentChar = s.toString();

			if (s.length() == 0){
				changeBackground(mSubject, getResources().getDrawable(R.drawable.bg_edit_code));
			}

			// keep only the newly typed character
			if (s.length() > 1) {
				// Example: the field holds "3" and the user types 7, so s is "37", removing "3"
				// leaves "7" and chr is '7'; typing 3 again gives "33", removal leaves "", so the
				// last character '3' is kept.
				mCurrentChar = mCurrentChar.replace(mPrevString, "");
				char chr;

				if (TextUtils.isEmpty(mCurrentChar))
					chr = s.charAt(s.length() - 1);
				else
					chr = mCurrentChar.charAt(0);

				// clear and append each change the text, so this watcher is re-entered before the
				// outer call continues; the re-entered call sees one or zero characters and does
				// no trimming.
				s.clear();
				s.append(chr);


			}

			if (s.length() >= 0) {
				if ((isFromKeybord && isUseHack)) {
					// briefly show the typed character, then set it again so it gets masked
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(CHARACTER_VISIBILITY_INTERVAL);
								// setText must run on the UI thread, so the sleeping background
								// thread posts mUpdator instead of calling it.
								runOnUiThread(mUpdator);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();

				} else {
					// With the delay in use this runs on the pass triggered by mUpdator; resetting
					// the flag makes the next keyboard edit mask again.
					onPassCodeEntered(getPassCode());
					isFromKeybord = true;
				}
			}

		}
	}

	/**
	 * Each field holds at most one character after trimming, so the length equals the number of
	 * filled fields, e.g. three filled fields give length 3.
	 */
	private String getPassCode() {
		return  mDigit1.getText().toString() +
				mDigit2.getText().toString() +
				mDigit3.getText().toString() +
				mDigit4.getText().toString();
	}

	private void onPassCodeEntered(String passCode) {
		Log.d(TAG, "PASSCODE length: " + passCode.length());
		// Four digits show and enable the button; fewer hide it only if it was shown before, and
		// setEnabled then mirrors the flag.
		if (passCode.length() == 4) {
			isEnteredPassCode = true;
			btnRegister.setVisibility(View.VISIBLE);
		}
		else if(isEnteredPassCode){
			isEnteredPassCode = false;
			btnRegister.setVisibility(View.GONE);
		}
		btnRegister.setEnabled(isEnteredPassCode);
	}
	// end of: user input feature

	public void setUiEnabled(boolean isEnabled) {
		mDigit1.setEnabled(isEnabled);
		mDigit2.setEnabled(isEnabled);
		mDigit3.setEnabled(isEnabled);
		mDigit4.setEnabled(isEnabled);
		// Ties the passcode flag to the UI state, so re-enabling after a request sets it true
		// without checking the digits.
		isEnteredPassCode = isEnabled;

        invalidateOptionsMenu();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof EditText){
			EditText t = (EditText) v;
			// Puts the cursor after any existing digit, so a new keystroke appends and the watcher
			// keeps only the new character.
			t.setSelection(t.getText().length());
		}
	}

	// sends the registration code to the server
	class ConfirmationTask extends AsyncTask<HashMap<String,String>, Void, String> {

        /**
         * Set in onPreExecute on the UI thread before doInBackground starts, then read by both
         * later steps.
         */
        private boolean isNetworkAvailable = false;

		@Override
		protected void onPreExecute() {
            if(!ServerFacade.isOnline(ConfirmationActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(ConfirmationActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                setUiEnabled(false);
                pd.show();
            }
		}

		@Override
		protected String doInBackground(HashMap<String,String> ...p ) {
			String response = null;
            if (isNetworkAvailable) {
                try {
	                // Fixed two-second delay before every request.
	                Thread.sleep(2000);
                    // p[0] is the map built in onConfirm; any I/O, HTTP or interrupt error leaves
                    // response null.
                    response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", p[0]);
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
		protected void onPostExecute(String response) {
			Log.d(TAG, "Response: " + response);
			pd.dismiss();
			setUiEnabled(true);

            // A null response with no network shows nothing more, because onPreExecute already
            // showed the network toast.
            if (response == null) {
                if(isNetworkAvailable) {
                    onConfirmationFailed("Server unavailable");                }
            }
            else {
                try {
                    JSONObject registration = new JSONObject(response);
                    // Any "success" value other than "1" counts as a wrong code. A missing key or
                    // a malformed body throws JSONException, shown as the server failing.
                    if (registration.getString("success").equals("1")) {
                        onConfirmed(registration);
                    }
                    else onConfirmationFailed("Wrong passcode");
                } catch (JSONException e) {
                    e.printStackTrace();
                    onConfirmationFailed("Server unavailable");
                }
            }
		}
	}
}
