/*
 * Collects a phone number, a name and an optional email, prefilled from Settings, and posts them
 * with device and app details to the registration endpoint. A text watcher on each field
 * re-validates all three fields after every edit, and shows the done bar only when all of them
 * pass. The done bar or Enter on the email field calls onConfirm, which validates strictly,
 * rebuilds mParams and starts RegistrationTask. When the task reads a "success" of 1, the sent
 * values are saved to Settings and ConfirmationActivity opens; an OK result from it finishes this
 * screen with RESULT_OK. A privacy-policy panel slides over the form, and while it is up, the done
 * bar, Up and Back close it instead.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

public class RegistrationActivity extends AmberActivity implements Animation.AnimationListener {

    private static final String TAG = "RegistrationActivity";
    /**
     * Holds the application context, used in onConfirm to read the GCM preferences.
     */
    public Context context;

    /**
     * Request code for ConfirmationActivity, matched in onActivityResult.
     */
    private final static int CONFIRMATION = 0;
    private EditText mNumber, mName, mEmail;
    private TextView mPrivacyPolicy;
    private FrameLayout mRootView;
    /**
     * Kept so onDestroy can cancel a registration that is still running.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    /**
     * Filled by onConfirm, sent by RegistrationTask and read back by onRegistrationSuccess, so
     * Settings gets exactly the values that were sent.
     */
    private HashMap<String, String> mParams = new HashMap<String, String>();
    /**
     * True while the policy panel is open; the done bar closes the panel instead of submitting.
     */
    private boolean showPrivacyPolicy = false;
    /**
     * Set by the text watcher; hidePolicy keeps the done bar visible when the form is already
     * valid.
     */
    private boolean isValidated = false;
    private TextView txtTitle;
    private Button btnRegister;
    private ActionBar mActionBar;
    private RelativeLayout lyDone;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature has to be requested before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_registration);
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        
        this.context = getApplicationContext();
        mRootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);
        
        // Created before any task can run, because the task shows and dismisses it and onDestroy
        // dismisses it unconditionally.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_registration);
        mPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy);
        txtTitle = (TextView) findViewById(R.id.actionbar_title);
        mNumber = (EditText)findViewById(R.id.etxt_number);
        mName = (EditText)findViewById(R.id.etxt_name);
        mEmail = (EditText)findViewById(R.id.etxt_email);
        lyDone = (RelativeLayout) findViewById(R.id.ly_done);

        // The done bar does double duty: it closes the policy panel when that is open, and
        // otherwise submits the form.
        lyDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (showPrivacyPolicy) {
		            hidePolicy();
		        } else
		        	onConfirm(null);
				
			}
		});

        // Each field gets its own watcher, but every watcher re-checks all three fields, so an
        // edit to any one field updates the done bar.
        mNumber.addTextChangedListener(new CustomTextWatcher());
        mName.addTextChangedListener(new CustomTextWatcher());
        mEmail.addTextChangedListener(new CustomTextWatcher());
        
        btnRegister = (Button) findViewById(R.id.btn_register);
        // The register button stays hidden and the done bar acts as the submit control;
        // setUiEnabled still toggles the button.
        btnRegister.setVisibility(View.GONE);
        txtTitle.setText(getString(R.string.lb_registration));
        // Lets the long policy text scroll inside its TextView.
        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());

        // Uses AQuery's MarketService to check for a newer published version at revision level.
        new MarketService(RegistrationActivity.this).level(MarketService.REVISION).checkVersion();
        // The watchers are already attached, so the setText calls in initUI validate the prefilled
        // values and can show the done bar straight away.
        initUI();
        makeHomeButtonClickable();
    }
    
    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // cancel(true) interrupts the worker thread, which can surface as the
            // InterruptedException caught around Thread.sleep.
            mTask.cancel(true);
        }
        // A cancelled task never reaches onPostExecute, so its progress dialog is closed here.
        pd.dismiss();
        super.onDestroy();
    }

    private void makeHomeButtonClickable() {
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled( false);
    }

    private void initUI() {

        Drawable phoneIcon = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.ic_phone, R.color.registration_icons);
        Drawable emailIcon = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.ic_email, R.color.registration_icons);
        Drawable nameIcon = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.ic_name, R.color.registration_icons);
        Drawable doneIcon = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.new_ic_action_accept, R.color.navbar_icons);

        ((ImageView) findViewById(R.id.imgDone)).setImageDrawable(doneIcon);
        ((ImageView) findViewById(R.id.phone_ic)).setImageDrawable(phoneIcon);
        ((ImageView) findViewById(R.id.name_ic)).setImageDrawable(nameIcon);
        ((ImageView) findViewById(R.id.email_ic)).setImageDrawable(emailIcon);

        Settings settings = AmberApp.getSettings();
        mNumber.setText(settings.getPhoneNumber());
        mName.setText(settings.getUserName());
        mEmail.setText(settings.getEmail());

        TextView tvPrivacy = (TextView) findViewById(R.id.txt_privacy);
        // Inserts the company name and short name into the policy template, then renders the
        // result as HTML.
        tvPrivacy.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy),
                getString(R.string.company_name), getString(R.string.company_short_name))));

        showKeyboard(R.id.etxt_number);

        mEmail.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    onConfirm(null);
                }
                // Returning false lets the Enter key still reach the field's own handling after
                // the submit attempt.
                return false;
            }
        });
    }

    private void showKeyboard(int etxtId) {

        EditText targetInput = (EditText) findViewById(etxtId);
        // Puts the cursor after any prefilled text, then asks for the keyboard to be shown when
        // the window gains focus.
        targetInput.setSelection(targetInput.getText().length());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void hideKeyboard(int etxtId) {
        EditText targetInput = (EditText) findViewById(etxtId);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token would do; the number field is used here only to reach the
        // window.
        imm.hideSoftInputFromWindow(targetInput.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // While the policy panel is showing, Up closes it; otherwise control falls through
                // to the default handling.
                if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                    hidePolicy();
                    resultHandled = true;
                    break;
                }
                // falls through when the policy is not shown
            default:
                resultHandled = super.onOptionsItemSelected(item);
                break;
        }
        return resultHandled;
    }

    public void onConfirm(View button) {
        // In strict mode (last flag false) a failing validator throws ValidationException, which
        // skips the rest of this method, so no request is sent.
        try {
            String number = UiUtils.getValidMobileNumber(mRootView,
                    R.id.etxt_number, getString(R.string.err_wrong_mobile), false);
            String name = UiUtils.getValidName(mRootView, R.id.etxt_name,
                    getString(R.string.err_wrong_name), false);
            String mail = UiUtils.getValidEmail(mRootView,
                    R.id.etxt_email, getString(R.string.err_wrong_email), false, false);

            // Starts afresh, so an email cleared since the last attempt is not sent or saved.
            mParams.clear();
            mParams.put("name", name);
            mParams.put("telephone", number);
            // Email is optional: an empty field leaves the key out, and onRegistrationSuccess then
            // keeps the stored email.
            if (!TextUtils.isEmpty(mail)) {
                mParams.put("email", mail);
            }

            // Get device registrationId for push notification
            SharedPreferences sp = AmberGCMUtilites.getGCMPreferences(context);
            // With no stored GCM id, an empty string is sent.
            String gcmId = sp.getString("regId", "");
            mParams.put("notificationDeviceId", gcmId);


            // set device, taxi company and app details
            mParams.put("os", "0");
            mParams.put("osVersion", AmberApp.getSettings().getOsVersion());
            mParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            mParams.put("uuid", AmberApp.getSettings().obtainUuid());
            try {
                // If the package lookup fails, appVersion is left out and the request is still
                // sent.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                mParams.put("appVersion", String.valueOf(pInfo.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Each confirm starts a new task, and mTask refers only to the latest one.
            mTask = new RegistrationTask().execute(mParams);

        } catch (UiUtils.ValidationException e) {
            e.printStackTrace();
        }
    }

    private void onRegistrationSuccess() {

        Settings settings = AmberApp.getSettings();
        // Saves the values from mParams rather than the current field text, so edits made while
        // the request was in flight are not stored.
        settings.setPhoneNumber(mParams.get("telephone").toString());
        settings.setUserName(mParams.get("name").toString());
        if (mParams.get("email") != null)
            settings.setUserMail(mParams.get("email").toString());

        Intent intent = new Intent(RegistrationActivity.this, ConfirmationActivity.class);
        startActivityForResult(intent, CONFIRMATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from confirmation finishes registration; any other result leaves the
        // form open for another attempt.
        if (requestCode == CONFIRMATION && resultCode == Activity.RESULT_OK) {
            Analytics.logEvent("REGISTRATION_SUCCESSFUL"); // track successful registration
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    private void onRegistrationFailed(String pMessage) {
        // Shows the same generic error screen for every failure, then logs the failure event.
        ErrorActivity.show(this, getString(R.string.smth_wrong_register), true, false);
        Analytics.logEvent("REGISTRATION_FAILED");
    }

    public void onPolicyClick(View button) {
        // Opens the panel only when it is hidden, so repeated taps do not restart the slide.
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy();
        }
    }

    @Override
    public void onBackPressed() {
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        } else {
            super.onBackPressed();
        }
    }

    private void showPolicy() {
        // Clears focus and error markers so validation popups do not show over the panel.
        mNumber.clearFocus();
        mNumber.setError(null);
        mName.clearFocus();
        mName.setError(null);
        mEmail.clearFocus();
        mEmail.setError(null);
        hideKeyboard(R.id.etxt_number);
        // The done bar is shown even for an invalid form, so it can serve as the panel's close
        // control.
        lyDone.setVisibility(View.VISIBLE);
        mPrivacyPolicy.setVisibility(View.VISIBLE);
        Animation slideUp = AnimationUtils.loadAnimation(RegistrationActivity.this,
                R.anim.slide_up);
        slideUp.setDuration(500);
        slideUp.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(slideUp);
        showPrivacyPolicy = true;
        invalidateOptionsMenu();
    }

    private void hidePolicy() {
        Animation slideDown = AnimationUtils.loadAnimation(RegistrationActivity.this,
                R.anim.slide_down);
        slideDown.setDuration(500);
        slideDown.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(slideDown);
        // Visibility changes as soon as the slide starts, which is what onAnimationEnd checks when
        // it picks the title.
        mPrivacyPolicy.setVisibility(View.GONE);
        // The done bar stays visible after closing only if the last watcher check passed.
        if(!isValidated){
        	lyDone.setVisibility(View.GONE);
        }
        showPrivacyPolicy = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The title follows the panel's visibility once either slide ends.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_privacy_policy);
        } else {
            ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_registration);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @SuppressWarnings("unused")
	public void onHome(View v) {
        
    }

    private class CustomTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lenient mode (true flag) on phone and name; any validator returning "-1" or throwing
            // counts as not valid.
            try {
                String number = UiUtils.getValidMobileNumber(mRootView, R.id.etxt_number,
                        getString(R.string.err_wrong_mobile), true);
                String name = UiUtils.getValidName(mRootView, R.id.etxt_name,
                        getString(R.string.err_wrong_name), true);
                String email = UiUtils.getValidEmail(mRootView, R.id.etxt_email,
                        getString(R.string.err_wrong_email), false, true);
                if (!number.equals("-1")
                        && !name.equals("-1")
                        && !email.equals("-1")) {
                    lyDone.setVisibility(View.VISIBLE);
                    isValidated = true;
                } else {
                    lyDone.setVisibility(View.GONE);
                    isValidated = false;
                }
            } catch (UiUtils.ValidationException e) {
                lyDone.setVisibility(View.GONE);
                isValidated = false;
            }
        }
    }

    /**
     * Locks all three fields and the register button while a request is running; onPostExecute
     * unlocks them.
     */
    public void setUiEnabled(boolean isEnabled) {
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, isEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_number, isEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, isEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.btn_register, isEnabled);
    }

    /**
     * Shared by onCreate, RegistrationTask and onDestroy.
     */
    private ProgressDialog pd;

    class RegistrationTask extends AsyncTask<HashMap<String, String>, Void, String> {
        /**
         * Set on the UI thread in onPreExecute, which AsyncTask runs before doInBackground reads
         * it.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // Offline shows only a toast; doInBackground then returns null, so onPostExecute
            // reports a failure as well.
            if (!ServerFacade.isOnline(RegistrationActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(RegistrationActivity.this, R.string.msg_newtwork_unavailable,
                        Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                setUiEnabled(false);
                pd.show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            String result = null;
            if (isNetworkAvailable) {
                try {
                    // Pauses two seconds before posting.
                    Thread.sleep(2000);
                    // Posts the map built by onConfirm; any caught exception leaves result null.
                    result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/register",
                            params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            AmberLog.d(TAG, "Response: " + result);
            pd.dismiss();
            setUiEnabled(true);
            // A null result covers being offline, network or HTTP errors, and interruption.
            if (result == null) {
                onRegistrationFailed("Server unavailable");
            } else {
                try {
                    // The reply must be JSON with an integer "success"; 1 means success, and any
                    // other value or unparsable JSON means failure.
                    int success = new JSONObject(result).getInt("success");
                    if (success == 1) {
                        onRegistrationSuccess();
                    } else {
                        onRegistrationFailed(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRegistrationFailed(result);
                }
            }
        }
    }
}
