/*
 * Lets the user edit the phone number, name and email held in the app Settings, and shows a
 * privacy policy panel that slides over the form. onSaveChanges validates the three fields. When
 * the phone number is unchanged, it stores name and email locally after a one-second delay. When
 * the number changed, it fills mPostParams and posts them through UpdatingTask. onUpdateSuccess
 * reads mPostParams again and opens ConfirmationActivity with the sent values when the number
 * differs from the stored one. The policy panel's visibility is the state that back, home, taps
 * and the animation listener all test.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MyDetailsActivity extends AmberActivity implements Animation.AnimationListener {

    //======================================================================================================
    // Constants
    //======================================================================================================

    //Logger
    /** A tag for class logger. */
    private static final String TAG = "MyDetailsActivity";

    //======================================================================================================
    // Fields
    //======================================================================================================

    private DrawerHelper mAmberDrawerActionBarHelper;

    /**
     * Filled by onSaveChanges and read back by onUpdateSuccess after the request, so it must keep
     * the sent values until the task ends.
     */
    private HashMap<String, String> mPostParams = new HashMap<String, String>();

    private TextView mTitle;

    /**
     * Its visibility, VISIBLE or GONE, marks whether the policy is open.
     */
    private TextView mPrivacyPolicy;
    /**
     * Content frame that UiUtils searches for the form's fields.
     */
    private FrameLayout mRootView;
    private Settings mAppSettings;
    /**
     * Set true by showPolicy and false by hidePolicy.
     */
    private boolean showPrivacyPolicy = false;


    /*An AsynkTask for sending request to the Server*/
    private AsyncTask<HashMap<String, String>, Void, String> mTask;

    /**
     * Done bar shown only while the policy is open; tapping it closes the policy.
     */
    private RelativeLayout lyDone;

    //======================================================================================================
    // Public Implementation
    //======================================================================================================

    public static void show(Activity previousActivity) {
        previousActivity.startActivity(new Intent(previousActivity, MyDetailsActivity.class));
        // Must follow startActivity so the fade applies to this transition.
        previousActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //======================================================================================================
    // Private Implementation
    //======================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before content is added, so it precedes super.onCreate and setContentView; it
        // enables the spinner shown during saves.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_settings);
        final Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        setSupportProgressBarIndeterminateVisibility(false);
        mAppSettings = AmberApp.getSettings();
        mAmberDrawerActionBarHelper = new DrawerHelper(this,getSupportActionBar(),actionBar);
        mAmberDrawerActionBarHelper.setTitleFeedback(R.string.my_details_lowercase);

        mPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Hides the keyboard as soon as the drawer begins to slide, so it does not stay up over
        // the drawer.
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow needs only the window token, which any view attached to
                // this window supplies.
                imm.hideSoftInputFromWindow(mPrivacyPolicy.getWindowToken(), 0);
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });

        mTitle = (TextView) findViewById(R.id.ab_title);

        // Lets the long policy text scroll inside its own TextView.
        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());

        //Get the root view for locking purposes
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        // Hidden at start, matching the closed policy.
        lyDone.setVisibility(View.GONE);
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePolicy();
            }
        });

        // Runs last because it reads mRootView and mAppSettings, which are set above.
        initUi();

    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no result
            // handling runs against a destroyed activity.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    private void initUi() {
        //init icons
        Drawable phone = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_phone, R.color.registration_icons);
        Drawable mail = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_email, R.color.registration_icons);
        Drawable name = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_name, R.color.registration_icons);
        ((ImageView) findViewById(R.id.phone_ic)).setImageDrawable(phone);
        ((ImageView) findViewById(R.id.name_ic)).setImageDrawable(name);
        ((ImageView) findViewById(R.id.email_ic)).setImageDrawable(mail);

        //init data into EditTexts
        UiUtils.setText(mRootView, R.id.etxt_number, mAppSettings.getPhoneNumber());
        UiUtils.setText(mRootView, R.id.etxt_name, mAppSettings.getUserName());
        UiUtils.setText(mRootView, R.id.etxt_email, mAppSettings.getEmail());

        //init privacy policy
        TextView tvPrivacy = (TextView) findViewById(R.id.txt_privacy);
        // The policy string is a format filled with the company name and short name, and
        // Html.fromHtml turns its markup into styled text.
        tvPrivacy.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy),
                getString(R.string.company_name), getString(R.string.company_short_name))));


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's home button closes the policy when it is open; otherwise the item is
            // reported as not handled here.
            case android.R.id.home:
                if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                    hidePolicy();
                    handled = true;
                } else {
                    assert false;
                    handled = false;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open policy first; only a later back returns to HomeActivity and finishes
        // this screen.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        } else {
            HomeActivity.showOnTop(this);
            super.onBackPressed();
        }
    }

    /**
     * Called when "SAVE CHANGES" is pressed.
     * @param button
     */
    public void onSaveChanges(View button) {
        // Each validator throws ValidationException on bad input, which ends the save before
        // anything is stored or sent.
        try {
            final String number = UiUtils.getValidMobileNumber(mRootView, R.id.etxt_number,
                    getString(R.string.err_wrong_mobile), false);
            final String name = UiUtils.getValidName(mRootView, R.id.etxt_name,
                    getString(R.string.err_wrong_name), false);
            final String mail = UiUtils.getValidEmail(mRootView, R.id.etxt_email,
                    getString(R.string.err_wrong_email), true, false);

            // With an unchanged number, name and email are only saved locally and no request is
            // made.
            if (number.equals(mAppSettings.getPhoneNumber())) { //check if user's phone number not changed

                // The form is locked and the spinner shown until the runnable below undoes both.
                setUiEnabled(false);
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);

                /**Here I use Handler to emulate web request.*/
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    // Runs on the UI thread, because the Handler was created on it here, so the
                    // view calls inside are allowed.
                    public void run() {

                        //store name and mail in the Preferences
                        AmberApp.getSettings().setUserName(name);
                        AmberApp.getSettings().setUserMail(mail);

                        setSupportProgressBarIndeterminateVisibility(false);
                        setUiEnabled(true);
                        Toast.makeText(MyDetailsActivity.this, R.string.msg_changes_made, Toast.LENGTH_SHORT).show();

                    }
                };
                // The runnable fires after a delay of 1000 ms, one second.
                handler.postDelayed(r, 1000);

            } else {

                // Starts afresh, so an email cleared since the last request is not sent again.
                mPostParams.clear();
                mPostParams.put("name", name);
                mPostParams.put("telephone", number);
                // Email is left out when empty, so onUpdateSuccess then sees null and keeps the
                // stored email.
                if (!TextUtils.isEmpty(mail)) {
                    mPostParams.put("email", mail);
                }
                // GCM registration id, or the empty string when none is stored.
                mPostParams.put("notificationDeviceId", AmberGCMUtilites.getGCMPreferences(MyDetailsActivity.this).getString("regId", ""));
                mPostParams.put("os", "0");
                mPostParams.put("osVersion", AmberApp.getSettings().getOsVersion());
                mPostParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
                mPostParams.put("uuid", AmberApp.getSettings().obtainUuid());
                // Start async task.
                mTask = new UpdatingTask().execute(mPostParams);
            }
        } catch (UiUtils.ValidationException e) {
            // Invalid input only prints the stack trace here; nothing is saved or sent.
            e.printStackTrace();
        }
    }

    /**
     * Called when policy text pressed.
     * @param button
     */
    public void onPolicyClick(View button) {
        // Opens only when the policy is closed, so taps while it is open do nothing.
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy();
        }
    }

    /**
     * Closes the soft keyboard using the given field's window token.
     */
    private void hideKeyboard(final int etxtId) {
        final EditText targetInput = (EditText) findViewById(etxtId);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(targetInput.getWindowToken(), 0);
    }

    /** Shows privacy policy with animation. */
    private void showPolicy() {
        // Clears focus and error popups on all three fields so none of them shows above the
        // policy.
        findViewById(R.id.etxt_number).clearFocus();
        ((EditText) findViewById(R.id.etxt_number)).setError(null);
        findViewById(R.id.etxt_name).clearFocus();
        ((EditText) findViewById(R.id.etxt_name)).setError(null);
        findViewById(R.id.etxt_email).clearFocus();
        ((EditText) findViewById(R.id.etxt_email)).setError(null);
        // One field's token is enough to hide the keyboard for the whole window.
        hideKeyboard(R.id.etxt_number);

        // Made visible before animating so the slide-up is drawn; the listener lets onAnimationEnd
        // switch the title.
        mPrivacyPolicy.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        // Both policy animations run for 500 ms, whatever the animation resource sets.
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);
        showPrivacyPolicy = true;
        lyDone.setVisibility(View.VISIBLE);
    }

    /** Hides privacy policy with animation. */
    private void hidePolicy() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);
        // Set GONE right after the slide-down starts, so onAnimationEnd sees GONE and restores the
        // form's title.
        mPrivacyPolicy.setVisibility(View.GONE);
        lyDone.setVisibility(View.GONE);
        showPrivacyPolicy = false;
    }

    //======================================================================================================
    // Implements
    //======================================================================================================

    @Override
    public void onAnimationEnd(Animation animation) {
        // The title follows the panel's state when an animation ends: after showPolicy it shows
        // the privacy policy label, and after hidePolicy the my-details one.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            mTitle.setText(R.string.lb_privacy_policy);
        } else {
            mTitle.setText(R.string.my_details_lowercase);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Enables/disables UI elements.
     * @param isEnabled
     */
    public void setUiEnabled(boolean isEnabled) {
        // Locks or unlocks the three fields and the save button together.
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, isEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_number, isEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, isEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.btn_save, isEnabled);
    }

    /**
     * Update confirmation screen, save new values to Preferences
     */
    private void onUpdateSuccess() {
        // Check phone number changed.
        if (!mAppSettings.getPhoneNumber().equals(mPostParams.get("telephone"))) {
            // Show confirmation screen.
            Intent intent = new Intent(this, ConfirmationActivity.class);
            // Passes on the values that were sent; the email extra is null when no email was sent.
            intent.putExtra("name", mPostParams.get("name"));
            intent.putExtra("telephone", mPostParams.get("telephone"));
            intent.putExtra("email", mPostParams.get("email"));
            startActivity(intent);
        } else {
            // Phone number is not changed. Just change name and finish.
            mAppSettings.setUserName(mPostParams.get("name"));
            // Email is stored only when one was sent, so the old one is kept otherwise.
            if (mPostParams.get("email") != null)
                mAppSettings.setUserMail(mPostParams.get("email"));
            // Settings are saved first, then finish closes this screen.
            finish();
        }
    }

    /**
     * Showing a message to the User.
     * @param message
     */
    private void onUpdateFailed(String message) {

        // Shows the given text in a short toast.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    //======================================================================================================
    // Nested Classes
    //======================================================================================================


    class UpdatingTask extends AsyncTask<HashMap<String, String>, Void, String> {

        /*Flag indicates if the Network is available*/
        private boolean isNetworkAvailable = false;

        /**
         * When offline, only a toast is shown and the UI stays unlocked. doInBackground then
         * returns null, so onPostExecute also reports "Server unavailable".
         */
        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(MyDetailsActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(MyDetailsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;

                setUiEnabled(false);
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            // Stays null unless the POST returns, since IO and HTTP errors are only printed.
            String result = null;
            if (isNetworkAvailable) {
                try {
                    // Posts the first map given to execute, which is mPostParams here, to the
                    // register path.
                    result = ServerFacade.store(ServerFacade.StoreMethod.POST,"private/mobileapp/register", params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the request and unlocks the form in every case.
            AmberLog.d(TAG, "Response: " + result);
            setSupportProgressBarIndeterminateVisibility(false);
            setUiEnabled(true);
            if (result == null) {
                // json == null : Server not available
                onUpdateFailed("Server unavailable");
            } else {
                try {
                    // Malformed text throws JSONException here too, which the same catch handles.
                    JSONObject response = new JSONObject(result);
                    // getInt throws JSONException when "success" is missing; the user is told to
                    // try again, as for a refusal.
                    if (response.getInt("success") == 1) {
                        onUpdateSuccess();
                    } else {
                        onUpdateFailed("Please try again later.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onUpdateFailed("Please try again later.");
                }
            }
        }
    }

}
