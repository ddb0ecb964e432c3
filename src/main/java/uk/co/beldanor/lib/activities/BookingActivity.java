/*
 * Collects everything needed to book a taxi pickup: a collection time from three wheels (day,
 * hour, five-minute slot), an optional house number, a passenger count, a note to the driver and
 * an optional destination with a fare estimate. The booking is then sent with cash or a saved
 * card. onCreate chooses one of two sets of server endpoints from whether the pickup has
 * coordinates, then starts ZoneInfoLoadTask to fetch the zone's wait time and fully booked
 * intervals. initUi wires the wheels so they reject past times and keep mCalendar in step with the
 * selection. The pay handlers (onBook, payByCash, payByCard) each commit the house number, move
 * the time forward to at least now plus the zone wait time, and run BookingTask. BookingTask ends
 * in onBookingSuccess, which saves the result, opens the completion screen and finishes. Fare
 * estimates arrive either from DestinationActivity's result or from FareTask, and FareTask and
 * BookingTask share the progress dialog pd.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.adapters.DayArrayAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.SearchEditText;
import uk.co.beldanor.lib.view.dateslider.SliderContainer;

/**
 * Selection state lives in fields rather than views: hour holds an hour, minute holds a
 * five-minute wheel index, mNow is the reference "now", and mCalendar is the chosen moment that
 * the booking and fully-booked checks read.
 */
public class BookingActivity extends AmberActivity implements SliderContainer.OnTimeChangeListener {

    /**
     * Log tag used when BookingTask prints the raw booking response.
     */
    private static final String TAG = "BookingActivity";

    /**
     * Badge offsets in pixels, converted from dips in each initUi call; being static they are
     * shared by every instance and simply recomputed on each creation.
     */
    private static int badgeLeftMarginTwoDigits;
    /**
     * Left margin for a one-digit passenger badge (13dip); changeNumPassengers switches to the
     * two-digit margin above for counts over 9.
     */
    private static int badgeLeftMargin;
    /**
     * Negative top margin (-14dip) that lifts the passenger badge and the saved-note tick above
     * their buttons.
     */
    private static int badgeTopMargin;

    /**
     * Delay in milliseconds between reposts of mTimerAnimator, so the loading wheel advances one
     * step roughly every 10 ms while zone info loads.
     */
    private static final int TIMER_ROTATION_TIME = 10;
    /**
     * Progress value stopTimerAnimation puts on the wheel when the loading animation ends.
     */
    private static final int TIMER_ROTATION_MAX = 360;

    /**
     * Open activity
     */
    public static void show(Activity pActivity, LocationDetails pData) {
        // The pickup travels under the "location_item" key, which onCreate reads back and
        // dereferences at once, so callers must always supply it.
        Intent intent = new Intent(pActivity, BookingActivity.class);
        intent.putExtra("location_item", pData);
        pActivity.startActivity(intent);
        // Slide-in from the right; onBackPressed and the home button play the mirrored slide when
        // leaving.
        pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

	/**
	 * Main-thread handler that runs mTimerAnimator; stopTimerAnimation removes callbacks only from
	 * this handler.
	 */
	private Handler mHandler = new Handler();
    /**
     * Pickup being booked; passenger count, house number, note, booking time and card id are
     * written into it before the request is built, and onBookingSuccess saves it.
     */
    private LocationDetails mLocationDetails;
    /**
     * Optional destination, taken from the "destination" extra or from DestinationActivity's
     * result; when null the stored booking gets zero coordinates and empty destination text.
     */
    private LocationDetails mLocationDetailsDest;

    private ActionBar actionBar;

    private FrameLayout mRootView;
    private Context ctx;

    /**
     * Public so NoticeDialogFragment can reach it through its host activity when building the
     * passenger list.
     */
    public ListAdapter adapter;
    /**
     * Passenger row labels; row position plus four is the passenger count chosen in
     * NoticeDialogFragment.
     */
    private String[] passengers;
    private RelativeLayout btnPassengers;
    private RelativeLayout btnNote;

    private RelativeLayout lyPayNormal;
    private ProgressWheel mTimer;

    private RelativeLayout lyTimer;

    /**
     * Zone lookup, cancelled in onDestroy so its result is not delivered to a destroyed screen.
     */
    private AsyncTask<HashMap<String, String>, String, JSONObject> mZoneInfoTask;
    /**
     * Current booking request; a fresh task is created for each pay action and cancelled in
     * onDestroy.
     */
    private AsyncTask<HashMap<String, String>, String, JSONObject> mBookingTask;
    /**
     * Holds the most recent FareTask.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;

    /**
     * A persistent reference to time selected
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Snapshot of the current time taken in initUi and not refreshed afterwards; selectability
     * checks, wait-time clamping and updateDays all measure from it.
     */
    private Calendar mNow = Calendar.getInstance();
    /**
     * Zone Info for present location, if available
     */
    private ZoneInfo mZoneInfo;
	/**
	 * Endpoint paths chosen in onCreate; the v1 variants are used when the pickup has coordinates.
	 */
	private String URL_ZONE;
	private String URL_BOOK;
    private String URL_RETRIEVE;
    /**
     * True when both pickup coordinates are non-zero; it selects the endpoints, the zone-info
     * parameters and the rule in isLocationUnidentified.
     */
    private boolean bookByLocation;

    /**
     * One dialog shared by FareTask and BookingTask, each of which sets its own message before
     * showing it.
     */
    private ProgressDialog pd;

    private EditText note;
    private TextView counter;

    private RelativeLayout payByCard;
    /**
     * Index into cards of the card on display; switchCards wraps it back to 0 when it reaches
     * cardsTotal.
     */
    private int cardSelected = 0;
    private Card card;
    /**
     * Filled from the database cursor in onBook; payByCard reads the entry at cardSelected.
     */
    private List<Card> cards = new ArrayList<Card>();
    private int cardsTotal;

    /**
     * True while the note editor is open; back and home close the editor instead of leaving the
     * screen.
     */
    private boolean showNote = false;
    /**
     * Static countdown shown on the loading wheel; it cycles 99 down to 1 and keeps its value
     * across instances.
     */
    private static int sMinCounter = 99;
    private RelativeLayout fareEstimateButton;

    private Animation expand_zero = null;
    private Animation expand_zero_1 = null;
    private Animation expand_zero_2 = null;
    private Animation expand_zero_3 = null;
    private Animation expand_zero_4 = null;
    private Animation expand_zero_5 = null;
    
    private Animation alpha_reverse = null;
    private Animation alpha = null;

    /**
     * Empty until setFareEstimate runs; while it is empty, tapping the address reopens house
     * number entry and animateFareEstimate may commit the house number.
     */
    private String fareEstimate;
	/**
	 * Used both as the request code passed to DestinationActivity and as the result code
	 * onActivityResult matches to accept a destination.
	 */
	private int RESULT_FARE = 999;
    
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter shows characters left out of 120 (20 times 6): typing "Hello" displays
            // 115.
            int counting= 20*6 - s.length();
            counter.setText(String.valueOf(counting));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds the screen, picks endpoints, starts the zone lookup and hands off to initUi; the
     * steps are ordered so each view is looked up before it is used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        fareEstimate = "";

        // Loaded once per screen; switchCards reuses expand_zero on the card image and both card
        // labels.
        expand_zero = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_1 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_3 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_4 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_5 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);

        alpha = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.alpha);
        alpha_reverse = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.alpha_reverse);

        // The reverse fade ends by hiding the overlay that onBook's collapse animation made
        // visible, so cancelPayment leaves no overlay covering the screen.
        alpha_reverse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.transparentOverlay).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Row labels for the passenger picker, read from resources.
        passengers = getResources().getStringArray(R.array.passengers_array);

        // Adapter for the passenger picker; each row is a dialog_passengers layout whose title is
        // set from passengers.
        adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dialog_passengers, passengers) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                ViewHolder holder;
                // Rows are inflated once and reused through the tag; the holder avoids a
                // findViewById on every rebind.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dialog_passengers, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(passengers[position]);

                return convertView;
            }

            class ViewHolder {
                TextView title;
            }
        };

        // The content view must be set before any findViewById below, and after the window feature
        // request above.
        setContentView(R.layout.actv_booking);
        setSupportProgressBarIndeterminateVisibility(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // Custom-view-only action bar; setNoteVisibiliyt swaps this custom view for one with a
        // done button and restores it afterwards.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);
        actionBar.setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_collection_time);

        // The back arrow is recoloured to the navigation bar text colour before being installed as
        // the up indicator.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Required extra; it is dereferenced a few lines below, so a missing extra throws a
        // NullPointerException there.
        mLocationDetails = getIntent().getParcelableExtra("location_item");
        note = (EditText) findViewById(R.id.etxt_notes);
        counter = (TextView) findViewById(R.id.txt_counter);
        
        fareEstimateButton = (RelativeLayout) findViewById(R.id.fareEstimateButton);
        // Kept hidden until the house number is confirmed or the pickup needs no house number.
        fareEstimateButton.setVisibility(View.GONE);

        note.addTextChangedListener(mTextEditorWatcher);

        // A zero in either coordinate selects the id-based endpoints: latitude 51.5 with longitude
        // 0.0 still takes this branch.
        if ((mLocationDetails.latitude == 0.0) || (mLocationDetails.longitude == 0.0)) {
            bookByLocation = false;
            URL_ZONE = "private/mobileapp/zoneinfo";
            URL_BOOK = "private/mobileapp/book";
            URL_RETRIEVE = "private/mobileapp/retrievebooking";

        } else {
            bookByLocation = true;
            URL_ZONE = "private/mobileapp/zoneinfov1";
            URL_BOOK = "private/mobileapp/bookv1";
            URL_RETRIEVE = "private/mobileapp/retrievebookingv1";
        }

        // Screen size and density names, compared in initUi to show fewer wheel rows on normal
        // MDPI screens.
        screen_size = DevUtils.getSizeName(this);
        screen_resolution = DevUtils.getDeviceResolution(this);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_booking_progress));

        // Default of four passengers, matching the first row of the passenger picker (position 0
        // plus 4).
        mLocationDetails.numberOfPassengers = 4;
        // The activity's content frame, used as the root for reading field values and as a tap
        // target that confirms the house number.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        // Taps on the background, the address, the post code or the house row all run
        // animateFareEstimate, which commits the typed house number if the field is showing.
        mRootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateFareEstimate(v);
        }});
		
		  
		findViewById(R.id.txt_address).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateFareEstimate(v);
			}});
			
		findViewById(R.id.txt_post_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateFareEstimate(v);
			}});
		findViewById(R.id.houseLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateFareEstimate(v);
			}});
        // Loading wheel that ZoneInfoLoadTask animates and that updateWaitBar later fills with the
        // wait time in minutes.
        mTimer = (ProgressWheel)
                findViewById(R.id.timer_wait_car);
                lyTimer = (RelativeLayout) findViewById(R.id.ly_timer);

        payByCard =  (RelativeLayout) findViewById(R.id.lyPayByCard);
        // Normal pay buttons; onBook collapses this panel in favour of the card panel when saved
        // cards exist.
        lyPayNormal =  (RelativeLayout) findViewById(R.id.lyPayNormal);

        // The zone request starts before initUi, but onPostExecute runs on the main thread after
        // onCreate returns, so mCalendar and the wheels exist by the time it reads them.
        mZoneInfoTask = new ZoneInfoLoadTask();
        if (bookByLocation) {
            // With coordinates the location-based parameters go with the v1 zone endpoint chosen
            // above.
            mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParamsLocation());
        } else {
            mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParams());
        }

        btnPassengers = (RelativeLayout) findViewById(R.id.btn_passengers);
        btnNote = (RelativeLayout) findViewById(R.id.btn_note);

        // Reset so the large-party card warning is shown on the first card payment attempt.
        popupShown = false;

        // Runs last because it relies on every view, flag and endpoint set above.
        initUi();
    }

    /**
     * Cancelling the tasks keeps their post-execute code from running against a destroyed
     * activity; stopping the timer stops mTimerAnimator reposting itself.
     */
    @Override
    protected void onDestroy() {
        if (mBookingTask != null) {
            mBookingTask.cancel(true);
        }

        if (mZoneInfoTask != null) {
            mZoneInfoTask.cancel(true);
        }

        getApplicationContext();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the house number field's window token before teardown.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        stopTimerAnimation(false);

        super.onDestroy();
    }

    /**
     * An open note editor is closed first; only a second back press leaves, with the reverse
     * slide.
     */
    @Override
    public void onBackPressed() {
        if (showNote) {
            setNoteVisibiliyt(false);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }


    private SearchEditText searchText;
    private SearchEditText searchTextDest;
    private ImageView imgArrow;
    private ImageView imgArrowDest;

    /**
     * Sets up the time wheels and their listeners, the house number entry when the pickup is
     * unidentified, and any fare estimate passed in with the intent.
     */
    private void initUi() {

        ctx = this;
        RelativeLayout noteButton = (RelativeLayout) findViewById(R.id.btn_note);
        RelativeLayout passengersButton = (RelativeLayout) findViewById(R.id.btn_passengers);

        // One tinted drawable instance is used as the background of both the note and passenger
        // buttons.
        Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.btn_booking_other_normal, R.color.orange);
        noteButton.setBackground(drawable);
        passengersButton.setBackground(drawable);

        // Both calendars start at the same moment; later checks compare the wheel choice against
        // mNow.
        mCalendar = Calendar.getInstance();
        mNow = Calendar.getInstance();
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = mCalendar.get(Calendar.MINUTE);
        imgArrow = (ImageView) findViewById(R.id.img_arrow);
        searchText = (SearchEditText) findViewById(R.id.etxt_house_no);

        // The minute wheel counts five-minute slots, so the default is the next slot: at 14:37 the
        // index is 37/5+1 = 8, showing 40. At 14:57 the index would be 12, past the last slot, so
        // it becomes 0 and the hour advances; at 23:57 the hour wraps to 0 and the day wheel
        // starts on tomorrow (days = 1).
        int nextMinuteIndex = (currentMinute / 5) + 1;
        int days = 0;
        if (nextMinuteIndex == 12) {
            minute = 0;
            hour = hour + 1;
            if (hour > 23) {
                hour = 0;
                days = 1;
            }

        } else {
            minute = nextMinuteIndex;
        }

        // dip values converted to pixels for this display's density.
        badgeLeftMargin = UiUtils.dipToPixels(13, this);
        badgeTopMargin = UiUtils.dipToPixels(-14, this);
        badgeLeftMarginTwoDigits = UiUtils.dipToPixels(6, this);

        // dates
        final WheelView hours = (WheelView) findViewById(R.id.hour);
        // Wheels for the day, hour and minute slot; their listeners keep hour, minute and
        // mCalendar in sync.
        final WheelView mins = (WheelView) findViewById(R.id.mins);
        final WheelView day = (WheelView) findViewById(R.id.day);
		
		// Normal-size MDPI screens show three rows per wheel so the wheels fit.
		if( screen_size.equals("normal") && screen_resolution.equals("MDPI") )
		{
			hours.setVisibleItems(3);
			mins.setVisibleItems(3);
			day.setVisibleItems(3);
		}

        // Hours 0 to 23, zero-padded ("07"); the wheel item index equals the hour.
        hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setCurrentValue(hour);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);

        // Minute wheel: each item index times five is its minute value, which is how the listeners
        // below read it.
        minAdapter = new NumericWheelAdapter(this, 0, 59,"%02d",5);
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        minAdapter.setCurrentValue(minute);

        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);
        // Both wheels start on the computed next slot.
        hours.setCurrentItem(hour);
        mins.setCurrentItem(minute);

        //WEEK
        daysAdapter = new DayArrayAdapter(this, mCalendar);
        // Day wheel item i means i days after mNow, as isDateSelectable and updateDays add it to
        // the date.
        day.setViewAdapter(daysAdapter);
        daysAdapter.setCurrentValue(days);
        day.setCurrentItem(days, false);
        // When a day change would put the current hour and slot in the past, all wheels snap back
        // to the next slot after mNow, with the same arithmetic and midnight wrap as the defaults
        // above.
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int days = 0;
                // On success the day wheel's marker follows the new value; the hour and minute
                // wheels are left as they are.
                if (isDateSelectable(newValue)) {
                    daysAdapter.setCurrentValue(newValue);
                } else {

                    hour = mNow.get(Calendar.HOUR_OF_DAY);
                    minute = mNow.get(Calendar.MINUTE);
                    int nextMinuteIndex = (minute / 5) + 1;
                    if (nextMinuteIndex == 12) {
                        minute = 0;
                        hour = hour + 1;
                        if (hour > 23) {
                            hour = 0;
                            days = 1;
                        }

                    } else {
                        minute = nextMinuteIndex;
                    }

                    hours.setCurrentItem(hour);
                    hourAdapter.setCurrentValue(hour);
                    mins.setCurrentItem(minute);
                    minAdapter.setCurrentValue(minute);
                    daysAdapter.setCurrentValue(days);

                    // The day wheel is set without animation to the reset day, 0 or 1 after a
                    // midnight wrap.
                    wheel.setCurrentItem(days, false);

                    mins.invalidateWheel(true);
                    hours.invalidateWheel(true);
                }

                wheel.invalidateWheel(true);
                // mCalendar is rebuilt from the wheel positions after every change, whether
                // accepted or reverted.
                updateDays(day, hours, mins);
            }
        });

        //HOURS
        hours.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // The minute wheel's index is multiplied by five so the hour is tested with real
                // minutes. A rejected hour moves the wheel back to the last accepted hour without
                // animation.
                if (isTimeSelectable(newValue, minute * 5)) {
                    hourAdapter.setCurrentValue(newValue);
                    hour = newValue;
                } else {

                    hourAdapter.setCurrentValue(hour);
                    wheel.setCurrentItem(hour, false);
                }

                wheel.invalidateWheel(true);
                updateDays(day, hours, mins);
            }
        });

        //MINUTES
        mins.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // Converted from slot index to minutes (index 7 becomes 35) before the check; a
                // rejected slot snaps the wheel back to the previous one.
                int minutesReal = newValue * 5;
                if (isTimeSelectable(hour, minutesReal)) {
                    minAdapter.setCurrentValue(newValue);
                    minute = newValue;
                } else {

                    minAdapter.setCurrentValue(minute);
                    wheel.setCurrentItem(minute, false);
                }

                wheel.invalidateWheel(true);
                updateDays(day, hours, mins);
            }
        });

        // Shows the pickup title and subtitle, which include the house number once it is set.
        updateTitleAndSubTitle();

        // House number entry is needed; the field is shown, focused and given a flashing arrow
        // prompt.
        if (isLocationUnidentified()) {

            // The fake tap is delayed 300 ms so the field is laid out before the keyboard is asked
            // for.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // simulate a click on EditText to force-show the keyboard
                    searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 300);

            searchText.setVisibility(View.VISIBLE);
            searchText.setOnKeyListener(new View.OnKeyListener() {
                // Returning false leaves the key to normal handling; Enter only triggers
                // animateFareEstimate when the field is not empty.
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // the "enter" key confirms a non-empty house number

                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (!TextUtils.isEmpty(searchText.getText().toString())) {
                            animateFareEstimate(v);
                        }
                        return false;
                    }
                    return false;
                }
            });
            // This replaces the address click handler set in onCreate. Until a fare estimate
            // exists, tapping the address clears the stored house number and reopens the field for
            // editing.
            findViewById(R.id.txt_address).setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View view) {

                        if (fareEstimate.isEmpty()) {
                            mLocationDetails.house = "";
                            searchText.setVisibility(View.VISIBLE);

                            Drawable crossIcon = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);
                            searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, crossIcon, null);
                            // setPadding takes pixels, so these paddings do not scale with
                            // density.
                            searchText.setPadding(50, 0, 20, 0);

                            updateTitleAndSubTitle();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // simulate a click on EditText to force-show the keyboard
                                    searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                    searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                                    // The caret goes to the end of any existing text after the
                                    // keyboard opens.
                                    searchText.setSelection(searchText.getText().length());
                                }
                            }, 150);
                        }
                    }
            });

            imgArrow.setVisibility(View.VISIBLE);
            // The flashing arrow points at the empty house number field.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
            imgArrow.startAnimation(animation);

            // Adds the text watcher and the clear icon handler to the house number field.
            initInputField();

        } else {
            imgArrow.setVisibility(View.GONE);
            searchText.setVisibility(View.GONE);
            // The feature flag is a string resource; Boolean.valueOf treats only "true", in any
            // case, as enabled.
            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)))
                fareEstimateButton.setVisibility(View.VISIBLE);
        }

        // A destination passed in with its prices shows the estimate straight away through
        // setFareEstimate.
        mLocationDetailsDest = getIntent().getParcelableExtra("destination");
        if (mLocationDetailsDest != null) {
            setFareEstimate(getIntent().getStringExtra("minimumPrice"), getIntent().getStringExtra("maximumPrice"));
        }
    }

    /**
     * Commits the house number only while the field is visible and no estimate exists.
     * getValidValue runs before the field is hidden, so an invalid value leaves the field open;
     * any exception is caught and printed.
     */
    public void animateFareEstimate(View v){
        try {
            if (fareEstimate.isEmpty() && searchText.getVisibility() == View.VISIBLE) {
                mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                searchText.setVisibility(View.GONE);
                updateTitleAndSubTitle();

                // With fare estimates enabled, the address, post code and fare texts pop in and
                // the estimate button appears; the fare text starts 100 ms after the others.
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))){
                    Animation anim2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);

                    Animation anim1 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
                    Animation anim3 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
                    Animation anim4 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
                    Animation anim5 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);

                    anim2.setDuration(200);
                    anim3.setDuration(200);
                    anim1.setDuration(200);
                    anim5.setDuration(200);
                    anim5.setStartOffset(100);
                    anim4.setDuration(200);

                    findViewById(R.id.txt_address).startAnimation(anim1);
                    findViewById(R.id.txt_post_code).startAnimation(anim3);
                    findViewById(R.id.currencySymbol).startAnimation(anim4);
                    findViewById(R.id.fareText).startAnimation(anim5);

                    fareEstimateButton.setVisibility(View.VISIBLE);
                    fareEstimateButton.startAnimation(anim2);
                }

                // The keyboard is dismissed through the tapped view's window token.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DayArrayAdapter daysAdapter;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private int hour;
    private int minute;
    private String screen_size;
    private String screen_resolution;
	private boolean popupShown;

    /**
     * Tests whether the current hour and slot on day offset day lie after mNow. With mNow at 14:03
     * on day 0 and hour 14, slot 1 gives 14:06 (selectable) and slot 0 gives 14:01 (not
     * selectable).
     */
    public boolean isDateSelectable(int day) {
        // Both calendars are clones, so mNow itself is never modified here.
        Calendar now = (Calendar) mNow.clone();

        Calendar calendar = (Calendar) mNow.clone();
        calendar.add(Calendar.DATE, day);
        // The minute field holds a wheel index, so it is turned into minutes: index 3 gives 16.
        calendar.set(Calendar.MINUTE, minute * 5 + 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);

        return calendar.after(now);
    }

    /**
     * Takes real minutes and writes hour and min+1 straight into mCalendar, keeping its date and
     * seconds. With seconds copied from mNow at 09:15:30, slot 09:15 becomes 09:16:30, which is
     * after now and accepted; slot 09:10 becomes 09:11:30 and is rejected.
     */
    public boolean isTimeSelectable(int hour, int min) {
        Calendar now = (Calendar) mNow.clone();

        Calendar calendar = mCalendar;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min + 1);

        return calendar.after(now);
    }

    /**
     * Rebuilds the chosen moment as a fresh clone of mNow plus the day offset, with the wheel's
     * hour and slot times five; seconds and milliseconds stay those of mNow.
     */
    public void updateDays(WheelView day, WheelView hours, WheelView mins) {
        Calendar calendar = (Calendar) mNow.clone();
        calendar.add(Calendar.DATE, day.getCurrentItem());
        calendar.set(Calendar.MINUTE, mins.getCurrentItem() * 5);
        calendar.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());

        // Replaced by a new instance, so references taken from mCalendar earlier do not see later
        // wheel changes.
        mCalendar = calendar;
    }

    /**
     * Closes the editor and hides the keyboard; the text stays in etxt_notes and is read into the
     * location at booking time.
     */
    private void saveNote() {
        setNoteVisibiliyt(false);
        EditText input = (EditText) findViewById(R.id.etxt_notes);

        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Restyles the house number field as it is edited: text brings back the normal background
     * (clearing the red error state), stops the arrow and shows a clear icon. An empty field
     * restores the arrow and collapses the fare estimate button.
     */
    private TextWatcher mHouseNoListener = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String houseNo = s.toString();
            if (!TextUtils.isEmpty(houseNo)) {
                searchText.setBackgroundResource(R.drawable.edit_search_normal);
                imgArrow.clearAnimation();

                Drawable crossIcon = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);
                searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, crossIcon, null);
                searchText.setPadding(50, 0, 20, 0);
                imgArrow.setVisibility(View.GONE);

            } else {

                searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                imgArrow.setVisibility(View.VISIBLE);
                Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
                collapse.setDuration(300);

                fareEstimateButton.setVisibility(View.GONE);
                fareEstimateButton.startAnimation(collapse);
            }
        }
    };

    /**
     * Same restyling for the destination house number field, without touching the fare estimate
     * button.
     */
    private TextWatcher mHouseNoListenerDest = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String houseNo = s.toString();
            if (!TextUtils.isEmpty(houseNo)) {
                searchTextDest.setBackgroundResource(R.drawable.edit_search_normal);
                imgArrowDest.clearAnimation();

                Drawable crossIcon = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);
                searchTextDest.setCompoundDrawablesWithIntrinsicBounds(null, null, crossIcon, null);
                searchTextDest.setPadding(50, 0, 20, 0);
                imgArrowDest.setVisibility(View.GONE);

            } else {

                searchTextDest.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                imgArrowDest.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Hooks the restyling watcher and the clear icon; clearing the text fires the watcher's empty
     * branch and the arrow starts flashing again.
     */
    private void initInputField() {
        searchText.addTextChangedListener(mHouseNoListener);

        // replace click on icon with an action
        searchText.setDrawableClickListener(new SearchEditText.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // icon RIGHT has been clicked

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

    /**
     * Reveals the destination rows, fare text and tinted info button, hides the estimate button
     * because an estimate is now shown, and fills in the destination title.
     */
    private void initInputFieldDestination() {

        findViewById(R.id.txt_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_to).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_fare).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_fare_est).setVisibility(View.VISIBLE);
        ImageView fareInfo = (ImageView) findViewById(R.id.fareInfoButton);

        Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_white_info, R.color.fare_info);
        fareInfo.setVisibility(View.VISIBLE);
        fareInfo.setImageDrawable(drawable);

        fareEstimateButton.setVisibility(View.GONE);
        updateTitleAndSubTitleDest();
    }

    /**
     * With coordinates, a house number is needed only when the location requires one and none is
     * stored. Otherwise it is needed when there is no pickup id (negative) and no house number, or
     * whenever teleAtlasId is anything other than -1.
     */
    private boolean isLocationUnidentified() {
        if (bookByLocation)
            return mLocationDetails.houseRequired && TextUtils.isEmpty(mLocationDetails.house);
        else
            return (mLocationDetails.bookPickupId < 0 && TextUtils.isEmpty(mLocationDetails.house)) || mLocationDetails.teleAtlasId != -1;
    }

    /**
     * Home behaves like back but also hides the keyboard and finishes explicitly; other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (showNote) {
                    setNoteVisibiliyt(false);
                } else {
                    getApplicationContext();
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Fully booked times go to FullyBookedActivity with the nearest free time; isFullyBooked being
     * true guarantees mZoneInfo is not null there. With saved cards this only reveals the card
     * panel, and without cards it books straight away with no card.
     */
    public void onBook(View view) {
        if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
        } else {
            try {
                // The house number is validated and committed first; a ValidationException skips
                // the rest and goes to the error styling below.
                if (searchText.getVisibility() == View.VISIBLE) {
                    mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                    updateTitleAndSubTitle();
                    searchText.setVisibility(View.GONE);
                    setNoteVisibiliyt(false);
                }

                // Bookings sooner than the zone's wait time are pushed to now plus that wait: with
                // mNow at 10:00, a 12-minute wait and 10:05 chosen, 10:12 is booked, while 10:30
                // is kept as chosen.
                Calendar bookingTime = mCalendar;
                if (mZoneInfo != null && mZoneInfo.waitTime >= 0) {
                    Calendar waitTime = (Calendar) mNow.clone();
                    waitTime.add(Calendar.MINUTE, mZoneInfo.waitTime);
                    if (mCalendar.before(waitTime)) {
                        bookingTime = waitTime;
                    }
                }
                // Time and note are set on the location object, which onBookingSuccess later
                // saves.
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);


                // load the saved cards
                Cursor cursor = AmberDataHelper.getCardsLastUsed();
                // cardsTotal is the cursor's row count, which is the bound switchCards wraps at;
                // each row's id loads a full card.
                cardsTotal = cursor.getCount();
                while (cursor.moveToNext()) {
                    cards.add(AmberDataHelper.getCardFromDataBase(cursor.getLong(cursor.getColumnIndex("_id"))));
                }

                // The first card from the last-used query is shown by default.
                if (cursor.getCount() > 0) {
                    showCard(cards.get(0));

                    // With a single card there is nothing to switch to, so the change control is
                    // hidden.
                    if (cardsTotal == 1) {
                        findViewById(R.id.change).setVisibility(View.GONE);
                    }

                    final Animation expand = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand);

                    expand.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            payByCard.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Sequence: the normal pay panel collapses; when it ends it is removed, the
                    // card panel expands and the overlay fades in, and the card panel's expand in
                    // turn marks it visible.
                    Animation collapse = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.collapse);

                    collapse.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            lyPayNormal.setVisibility(View.GONE);
                            payByCard.startAnimation(expand);
                            findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);

                            findViewById(R.id.transparentOverlay).startAnimation(alpha);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    lyPayNormal.startAnimation(collapse);

                } else {

                    mBookingTask = new BookingTask().execute(mLocationDetails.preparePostParams(null, mLocationDetailsDest)); //null card because only 1 payment option available
                }
                // Closed only after all rows have been read.
                cursor.close();

            } catch (UiUtils.ValidationException e) {
                // A failed house number closes the note editor, turns the field red and flashes
                // the arrow; typing again restores the normal background through mHouseNoListener.
                e.printStackTrace();
                setNoteVisibiliyt(false);
                searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                imgArrow.startAnimation(animation);
            }
        }
    }

    /**
     * Same validation and wait-time clamp as onBook, then books at once with no card and logs the
     * cash choice.
     */
    public void payByCash(View v){
        if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
        } else {
            try {
                if (searchText.getVisibility() == View.VISIBLE) {
                    mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                    updateTitleAndSubTitle();
                    searchText.setVisibility(View.GONE);
                    setNoteVisibiliyt(false);
                }

                Calendar bookingTime = mCalendar;
                if (mZoneInfo != null && mZoneInfo.waitTime >= 0) {
                    Calendar waitTime = (Calendar) mNow.clone();
                    waitTime.add(Calendar.MINUTE, mZoneInfo.waitTime);
                    if (mCalendar.before(waitTime)) {
                        bookingTime = waitTime;
                    }
                }
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);

                Analytics.logEvent("CHOSE_TO_PAY_CASH");
                
                mBookingTask = new BookingTask().execute(mLocationDetails.preparePostParams(null, mLocationDetailsDest)); //null card for a cash payment

            } catch (UiUtils.ValidationException e) {

                e.printStackTrace();
                setNoteVisibiliyt(false);
                searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                imgArrow.startAnimation(animation);
            }
        }
    }

    /**
     * Card payment passes two one-off prompts before booking. More than four passengers, not yet
     * confirmed, shows PassengersPayCard; otherwise a first-ever card payment shows FirstTimePay
     * after clearing its flag. Both dialogs call this method again to continue.
     */
    public void payByCard(View v){

        // Chosen before any prompt because FirstTimePay reads card to describe the service charge.
        card = cards.get(cardSelected);
		
		if ((mLocationDetails.numberOfPassengers > 4) && !popupShown ) {
			PassengersPayCard mydialog = new PassengersPayCard(this);
			mydialog.show();
		}
        else if (AmberApp.getSettings().getCardFirstPay()){
			AmberApp.getSettings().setCardFirstPay(false);
            FirstTimePay mydialog = new FirstTimePay(this);
			mydialog.show();
		}
        else {
        
		// Cleared on the path that books, so a later card payment asks about a large party again.
		popupShown = false;
		
        if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
        } else {
            try {
                if (searchText.getVisibility() == View.VISIBLE) {
                    mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                    updateTitleAndSubTitle();
                    searchText.setVisibility(View.GONE);
                    setNoteVisibiliyt(false);
                }

                Calendar bookingTime = mCalendar;
                if (mZoneInfo != null && mZoneInfo.waitTime >= 0) {
                    Calendar waitTime = (Calendar) mNow.clone();
                    waitTime.add(Calendar.MINUTE, mZoneInfo.waitTime);
                    if (mCalendar.before(waitTime)) {
                        bookingTime = waitTime;
                    }
                }
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);
                // The card id goes on the location; the card itself is passed to preparePostParams
                // and, on success, saved by onBookingSuccess.
                mLocationDetails.cardId = card.cardId;

                Analytics.logEvent("CHOSE_TO_PAY_CARD");
                
                mBookingTask = new BookingTask().execute(mLocationDetails.preparePostParams(card, mLocationDetailsDest));

            } catch (UiUtils.ValidationException e) {

                e.printStackTrace();
                setNoteVisibiliyt(false);
                searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                imgArrow.startAnimation(animation);
            }
        }
      }
    }

    /**
     * Cycles through saved cards: with three cards, index 2 advances to 3, equals cardsTotal and
     * wraps to 0.
     */
    public void switchCards(View v){
        cardSelected++;
        if (cardSelected == cardsTotal)
            cardSelected = 0;

        showCard(cards.get(cardSelected));

        ImageView iv = (ImageView) findViewById(R.id.imgCard);
        iv.startAnimation(expand_zero);

        TextView nameCard = (TextView) findViewById(R.id.nameCard);
        TextView numberCard = (TextView) findViewById(R.id.numberCard);

        nameCard.startAnimation(expand_zero);
        numberCard.startAnimation(expand_zero);
    }

    /**
     * Shows the card's type image, name and only its last four digits behind asterisks.
     */
    public void showCard(Card card){
        ImageView iv = (ImageView) findViewById(R.id.imgCard);
        iv.setImageResource(card.getTypeCompletion());

        TextView nameCard = (TextView) findViewById(R.id.nameCard);
        TextView numberCard = (TextView) findViewById(R.id.numberCard);

        nameCard.setText(card.cardName);
        numberCard.setText("**** " + card.cardLastfour);
    }

    /**
     * Reverse of onBook's sequence: the card panel collapses, then the normal panel expands and
     * the overlay fades out, and alpha_reverse hides the overlay when it ends.
     */
    public void cancelPayment(View v){
        final Animation expand = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand);

        expand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lyPayNormal.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation collapse = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.collapse);

        collapse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                payByCard.setVisibility(View.GONE);
                lyPayNormal.startAnimation(expand);

                findViewById(R.id.transparentOverlay).startAnimation(alpha_reverse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        payByCard.startAnimation(collapse);
    }

    /**
     * @return True if bookingTime selected corresponds to a Fully booked time
     */
    private boolean isFullyBooked() {
        // With no zone info loaded no time counts as fully booked.
        return mZoneInfo != null && mZoneInfo.isInFlullyBookedZone(mCalendar.getTimeInMillis());
    }

    public void onNoteClicked(View button) {
        setNoteVisibiliyt(true);
    }

    /**
     * Toggles between Note to the driver button and Note text input view
     *
     * @param isVsible true if note text view has to be set visible
     */
    private void setNoteVisibiliyt(boolean isVsible) {
        // Opening swaps the action bar for one with a done button, shows the editor and hides the
        // note and book buttons. Closing restores the normal bar and styles the note button
        // according to whether a note was typed.
        View layoutNote = findViewById(R.id.lt_note);
        View buttonNote = findViewById(R.id.btn_note);
        View buttonBook = findViewById(R.id.btn_book);

        if (isVsible) {
            // The custom view is replaced before btn_register, actionbar_title and ly_done are
            // looked up, because those views come from this layout.
            actionBar.setCustomView(R.layout.action_bar_with_button);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            findViewById(R.id.btn_register).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.lb_note_nto_driver);
            RelativeLayout lyDone = (RelativeLayout) findViewById(R.id.ly_done);
            Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);

            ((ImageView) findViewById(R.id.imgDone)).setImageDrawable(drawable);
            lyDone.setVisibility(View.VISIBLE);
            lyDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveNote();
                }
            });

            layoutNote.setVisibility(View.VISIBLE);

            // The keyboard is requested 200 ms later, once the editor is visible.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // simulate a click on EditText to force-show the keyboard
                    EditText input = (EditText) findViewById(R.id.etxt_notes);

                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);


            buttonNote.setVisibility(View.GONE);
            buttonBook.setVisibility(View.GONE);
            showNote = true;
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.lt_custom_abs_normal);
            ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_collection_time);
            actionBar.setDisplayHomeAsUpEnabled(true);

            TextView textButton = (TextView) findViewById(R.id.textButtonNote);
            RelativeLayout input = (RelativeLayout) findViewById(R.id.btn_note);
            // A non-empty note gives the button the "added" background, a tick badge offset by
            // -4dip left and badgeTopMargin up, and "Note saved"; an empty note restores the plain
            // button.
            if (note.getText().length() > 0) {
                Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.bg_passengers_added, R.color.orange);
                Drawable tick = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_action_action_done, R.color.tick);

                ImageView tickView = (ImageView) findViewById(R.id.tickImage);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
                params.setMargins(UiUtils.dipToPixels(-4, this), badgeTopMargin, 0, 0);
                tickView.setLayoutParams(params);
                tickView.setVisibility(View.VISIBLE);
                tickView.setImageDrawable(tick);

                input.setBackground(drawable);
                input.setPadding(UiUtils.dipToPixels(10, this), 0, 0, 0);
                textButton.setText("Note saved");
                findViewById(R.id.tickImage).setVisibility(View.VISIBLE);
            } else {
                Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.btn_booking_other_normal, R.color.orange);
                input.setBackground(drawable);
                input.setPadding(0, 0, 0, 0);
                textButton.setText(R.string.lb_note_nto_driver);
                findViewById(R.id.tickImage).setVisibility(View.GONE);
            }

            layoutNote.setVisibility(View.GONE);
            buttonNote.setVisibility(View.VISIBLE);
            buttonBook.setVisibility(View.VISIBLE);
            showNote = false;

        }

        // Rebuilds the options menu to match the swapped action bar.
        invalidateOptionsMenu();
    }

    /**
     * The pickup title and subtitle; the subtitle is concatenated onto "" so a null subtitle shows
     * as the text "null".
     */
    private void updateTitleAndSubTitle() {
        UiUtils.setText(mRootView, R.id.txt_address, mLocationDetails.getTitle(true));
        UiUtils.setText(mRootView, R.id.txt_post_code, "" + mLocationDetails.getSubTitle(true));
    }

    private void updateTitleAndSubTitleDest() {
        UiUtils.setText(mRootView, R.id.txt_destination, mLocationDetailsDest.getTitle(true));
        UiUtils.setText(mRootView, R.id.txt_post_code_dest, "" + mLocationDetailsDest.getSubTitle(true));
    }

    /**
     * Request 10 returning OK places a support call. The fare branch matches only the result code
     * RESULT_FARE and takes the destination and both prices from the returned data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            new CallHelper(this).callSupport();
        }
		else if (resultCode == RESULT_FARE) {
				
			mLocationDetailsDest = data.getParcelableExtra("destination");
			setFareEstimate(data.getStringExtra("minimumPrice"), data.getStringExtra("maximumPrice"));	
		}
    }

    /**
     * Order on success: save the pickup, save the card used if any, build and store the booking,
     * open the completion screen, log the event and finish so back does not return here.
     */
    private void onBookingSuccess(JSONObject response) {
        AmberDataHelper.addOrUpdateLocation(mLocationDetails);
        if (card != null) AmberDataHelper.updateCard(card);
        Booking bookingItem = extractBookingItem(response);
        AmberDataHelper.insertBookingItem(bookingItem, mLocationDetails);
        CompletionActivity.show(this, bookingItem);
        
        Analytics.logEvent("BOOKING_SUCCESSFUL");
        
        finish();
    }

    /**
     * Builds the stored booking from the response references, the pickup and destination, and the
     * payment card, with -1 values for a cash booking.
     */
    private Booking extractBookingItem(JSONObject response) {
        Booking result = new Booking();
        result.bookCustomerReference = response.optString("bookCustomerReference");
        result.reference = response.optString("bookReference");
        result.pickupLatitude = mLocationDetails.latitude;
        result.pickupLongitude = mLocationDetails.longitude;
        result.destinationLatitude = mLocationDetailsDest == null ? 0 : mLocationDetailsDest.latitude;
        result.destinationLongitude = mLocationDetailsDest == null ? 0 : mLocationDetailsDest.longitude;
        result.numberOfPassengers = mLocationDetails.numberOfPassengers;
        result.paymentType = card == null ? -1 : card.cardType;
        result.cardId = card == null ? -1L : card._id;

        // optString returns an empty string when bookTime is missing, and then neither pattern
        // matches.
        String input = response.optString("bookTime");

        // The first dd/dd/dddd token is read as day, month and year, and the first hh:mm token as
        // hour and minute.
        String datePattern = "\\b\\d{2}/\\d{2}/\\d{4}\\b";
        String timePattern = "\\b\\d{2}:\\d{2}\\b";

        Pattern p = Pattern.compile(datePattern);
        Matcher m = p.matcher(input);

        String day = null;
        String time = null;

        if (m.find())
            day = m.group();

        p = Pattern.compile(timePattern);
        m = p.matcher(input);

        if (m.find())
            time = m.group();

        Calendar c = Calendar.getInstance();

        // Both parts are needed; otherwise bookingTime keeps its default. Months are one-based in
        // the text and zero-based in Calendar, hence the minus one. Seconds and milliseconds stay
        // those of the current time.
        if (time != null && day != null) {

            String[] date = day.split("/");
            String[] times = time.split(":");

            c.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(times[1]));

            result.bookingTime = c.getTimeInMillis();
        }


        result.address = mLocationDetails.getTitle();
        result.postCode = mLocationDetails.getSubTitle();
        result.destinationAddress = (mLocationDetailsDest == null) ? "" : mLocationDetailsDest.getTitle();
        result.destinationPostcode = (mLocationDetailsDest == null) ? "" : mLocationDetailsDest.getSubTitle();
        // The displayed estimate text is stored as is, including the "unavailable" message when no
        // price was found.
        result.fareEstimate = fareEstimate;

        return result;
    }

    /**
     * Starts the repeating wheel runnable at once, pulses the timer layout and swaps the wait hint
     * for the wait bar.
     */
    private void startTimerAnimation() {
        mHandler.post(mTimerAnimator);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.beating);
        lyTimer.startAnimation(animation);
        findViewById(R.id.txt_wait_hint).setVisibility(View.GONE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Stops the repeating runnable and fills the wheel; only when isHideWaitBar is true is the
     * hint shown in place of the bar.
     */
    private void stopTimerAnimation(boolean isHideWaitBar) {
        mHandler.removeCallbacks(mTimerAnimator);
        mTimer.setProgress(TIMER_ROTATION_MAX);
        if (isHideWaitBar) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runnable implementation to perform timer animation
     */
    private Runnable mTimerAnimator = new Runnable() {

        @Override
        public void run() {
            // Wraps so the counter shows 99 down to 1 and then starts again at 99, one step per
            // TIMER_ROTATION_TIME.
            if (sMinCounter <= 0) {
                sMinCounter = 99;
            }
            int countdown = sMinCounter--;
            mTimer.incrementProgress();
            mTimer.setText(String.valueOf(countdown));
            // The runnable reposts itself, so it keeps running until stopTimerAnimation removes
            // it.
            mHandler.postDelayed(this, TIMER_ROTATION_TIME);
        }
    };

    /**
     * The estimate button bounces and then collapses while the wait area, description, note row
     * and visible pay panel slide or collapse after 200 ms. When the pay panel's slide ends,
     * DestinationActivity opens for a result with the pickup.
     */
    public void onFareEstimateCLick(View view) {
        Animation anim1 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up4);

        //Animation Fade
        Animation anim2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.collapseall);
        Animation collapse = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.collapseall);
        Animation anim3 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down3);

        Animation fare = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.collapseallbounce);
        final Animation fare2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.collapseall);

        fare.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bounce is followed by a plain collapse, and the button is removed from the
                // layout.
                fareEstimateButton.startAnimation(fare2);
                fareEstimateButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fareEstimateButton.startAnimation(fare);
        anim1.setDuration(150);
        anim1.setStartOffset(200);
        anim3.setDuration(150);
        anim3.setStartOffset(200);
        collapse.setDuration(150);
        collapse.setStartOffset(200);
        anim2.setDuration(150);
        anim2.setStartOffset(200);
        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Intent intent = new Intent(BookingActivity.this, DestinationActivity.class);
                intent.putExtra("pickupLocation", mLocationDetails);
                startActivityForResult(intent, RESULT_FARE);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Whichever of the wait hint or wait bar is showing is the one hidden and animated.
        if (findViewById(R.id.txt_wait_hint).getVisibility() == View.VISIBLE) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.GONE);
            findViewById(R.id.txt_wait_hint).startAnimation(anim1);
        } else {
            findViewById(R.id.lt_wait_bar).setVisibility(View.GONE);
            findViewById(R.id.lt_wait_bar).startAnimation(anim1);
        }

        findViewById(R.id.anc_description).setVisibility(View.GONE);
        findViewById(R.id.anc_description).startAnimation(anim2);
        findViewById(R.id.ly_note_driver).setVisibility(View.GONE);
        findViewById(R.id.ly_note_driver).startAnimation(collapse);

        // Whichever pay panel is showing, normal or card, slides away and carries the listener
        // that opens the destination screen.
        if (findViewById(R.id.lyPayNormal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lyPayNormal).setVisibility(View.GONE);
            findViewById(R.id.lyPayNormal).startAnimation(anim3);
        } else {
            findViewById(R.id.lyPayByCard).setVisibility(View.GONE);
            findViewById(R.id.lyPayByCard).startAnimation(anim3);

        }
    }

    /**
     * After returning from the destination screen the note row is GONE, so the hidden panels are
     * slid back in. The estimate button also returns when the feature is on and no destination row
     * is visible yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (findViewById(R.id.ly_note_driver).getVisibility() == View.GONE) {

            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) && findViewById(R.id.txt_to).getVisibility() == View.GONE){
                Animation anim2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
                Animation anim4 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
                Animation anim5 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);

                anim2.setDuration(150);
                anim5.setDuration(150);
                anim5.setStartOffset(100);
                anim4.setDuration(150);

                findViewById(R.id.currencySymbol).startAnimation(anim4);
                findViewById(R.id.fareText).startAnimation(anim5);

                fareEstimateButton.setVisibility(View.VISIBLE);
                fareEstimateButton.startAnimation(anim2);
            }

            Animation anim1 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down5);

            //Animation Fade
            Animation anim2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);
            Animation expand = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.expand_from_zero);

            Animation anim3 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up3);

            anim1.setDuration(150);
            anim3.setDuration(150);
            expand.setDuration(150);
            anim2.setDuration(150);

            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).startAnimation(anim1);

            findViewById(R.id.anc_description).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_description).startAnimation(anim2);
            findViewById(R.id.ly_note_driver).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_note_driver).startAnimation(expand);

            findViewById(R.id.lyPayNormal).setVisibility(View.VISIBLE);
            findViewById(R.id.lyPayNormal).startAnimation(anim3);
        }

    }

    @Override
    public void onTimeChange(Calendar time) {
    }

    /**
     * Called once zone info loads. A fully booked time shows the minutes to the nearest fully
     * booked boundary (150000 ms truncates to 2) with the hint. Otherwise a time sooner than now
     * plus the wait shows the wait, padded so 7 reads "07", on the bar; anything else shows the
     * hint.
     */
    private void updateWaitBar(Calendar time) {
        if (mZoneInfo != null) {
            if (mZoneInfo.isInFlullyBookedZone(time.getTimeInMillis())) {
                mZoneInfo.getNearestAvailableBookTime(time.getTimeInMillis());
                long waitTime = mZoneInfo.getNearestFBBTimeInterval(time.getTimeInMillis());
                int wtMin = (int) TimeUnit.MINUTES.convert(waitTime, TimeUnit.MILLISECONDS);
                mTimer.setText(String.valueOf(wtMin));
                findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
                findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
            } else {
                if (mZoneInfo.waitTime >= 0) {
                    Calendar waitTime = Calendar.getInstance();
                    // Measured from the real current time, unlike the booking clamp, which
                    // measures from mNow.
                    waitTime.setTimeInMillis(System.currentTimeMillis());
                    waitTime.add(Calendar.MINUTE, mZoneInfo.waitTime);
                    if (time.before(waitTime)) {
                        if (mZoneInfo.waitTime < 10) {
                            mTimer.setText("0" + String.valueOf(mZoneInfo.waitTime));
                        } else {
                            mTimer.setText(String.valueOf(mZoneInfo.waitTime));
                        }

                        setWaitBarVisibility(true);
                        return;
                    }

                }
                setWaitBarVisibility(false);
            }
        }
    }

    /**
     * Toggles visibility between available wait time indicator and hint
     * about fully booked interval
     *
     * @param isVisible true to show the wait time indicator
     */
    private void setWaitBarVisibility(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the space of the hidden view, so switching between hint
        // and bar does not shift the layout.
        if (isVisible) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.INVISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the passenger picker as a dialog fragment managed by the support fragment manager.
     */
    public void onPassengersClicked(View v) {
        DialogFragment dialog = new NoticeDialogFragment();
        dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
    }

    // Static: the support library refuses to show a non-static inner fragment class.
    public static class NoticeDialogFragment extends DialogFragment {

        /**
         * Row position plus four is the count: the first row keeps 4, while row 2 means 6 and goes
         * through the minibus confirmation before being applied.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The fragment must be hosted by a BookingActivity for this cast and for the adapter
            // lookup.
            final BookingActivity activity = (BookingActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.title_passengers, null);

            builder.setCustomTitle(view).setAdapter(activity.adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int total = which + 4;
                                    if (total > 4) {
                                        activity.showDialogPassengers(total);
                                    } else {
                                        activity.changeNumPassengers(total);
                                    }
                                }
                            }
                    );

            return builder.create();
        }
    }

    /**
     * Styles the passenger button as changed, places the count badge and stores the count on the
     * pickup. A count of 10 or more uses the smaller two-digit left margin so the wider badge
     * stays aligned.
     */
    public void changeNumPassengers(int total){
        Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.bg_passengers_added, R.color.orange);

        btnPassengers.setBackground(drawable);

        TextView input = (TextView) findViewById(R.id.textButton);
        input.setText(getString(R.string.lb_passengers));

        TextView numPa = (TextView) findViewById(R.id.numPassengers);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) numPa.getLayoutParams();
        if (total > 9) {
            params.setMargins(badgeLeftMarginTwoDigits, badgeTopMargin, 0, 0);
        } else {
            params.setMargins(badgeLeftMargin, badgeTopMargin, 0, 0);
        }

        numPa.setLayoutParams(params);
        numPa.setVisibility(View.VISIBLE);

        mLocationDetails.numberOfPassengers = total;

        numPa.setText(String.valueOf(total));
        
		// A new estimate is requested only when a destination exists and the fare estimate or
		// book-with-destination flag is enabled.
		if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination))) && mLocationDetailsDest != null) {
			newFareEstimate();
		}
    }
    

    /**
     * Shows the minibus prompt carrying the requested count, which it applies only through its
     * "no" button.
     */
    public void showDialogPassengers(int total){
        PassengersDialog mydialog = new PassengersDialog(this);
        mydialog.total = total;
        mydialog.show();


    }
    
   	/**
   	 * Confirmation for groups over four: "no" applies total through changeNumPassengers and
   	 * closes; "yes" closes and leaves the count unchanged.
   	 */
   	public class PassengersDialog extends Dialog implements android.view.View.OnClickListener {

        public Activity activity;
        public Dialog dialog;
        public Button yes, no;
        public int total;

        public PassengersDialog(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setBackgroundDrawable(new
                    ColorDrawable(android.graphics.Color.TRANSPARENT));

            setContentView(R.layout.dialog_more_passengers);

            // Inner class, so it can use the activity's resources and changeNumPassengers
            // directly.
            Drawable drawable = UiUtils.getTintedDrawable(activity, BookingActivity.this.getResources(), R.drawable.new_ic_minibus, R.color.minibus);
            ((ImageView) findViewById(R.id.img_minibus)).setImageDrawable(drawable);
            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                changeNumPassengers(total);
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                dismiss();
            }

        }
    }

    /**
     * Info dialog for the fare line: it shows the estimate text, or hides the example and shows
     * the fare error note when unavailable is true.
     */
    public class FareEstimate extends Dialog implements android.view.View.OnClickListener {

        public boolean unavailable = false;
        public String fareEstimate;
		
        public Dialog dialog;
        public Button yes;

        public FareEstimate(Activity a, String fareEstimate, boolean unavailable) {
            super(a);
            this.fareEstimate = fareEstimate;
        	this.unavailable = unavailable;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setBackgroundDrawable(new
                    ColorDrawable(android.graphics.Color.TRANSPARENT));

            setContentView(R.layout.dialog_fare_estimate);
            
		if(unavailable)
		{
			findViewById(R.id.exampleFare).setVisibility(View.GONE);
			((TextView) findViewById(R.id.fareNote)).setText(BookingActivity.this.getString(R.string.fare_error));
		}
		else{
            ((TextView) findViewById(R.id.exampleFare)).setText(fareEstimate);
		}
            
            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                dismiss();
            }

        }
    }
	
    /**
     * Shown once before the first card payment to explain how the card is charged and what service
     * charge applies. Its OK button carries on with payByCard.
     */
    public class FirstTimePay extends Dialog implements android.view.View.OnClickListener {

		public Dialog dialog;
		public Button yes;

		public FirstTimePay(Activity a) {
			super(a);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.dialog_first_pay);

			getWindow().setBackgroundDrawable(new
					ColorDrawable(android.graphics.Color.TRANSPARENT));

            ((TextView) findViewById(R.id.fareText)).setText(Html.fromHtml("The <b>fare</b> on your driver's meter<br/> will be taken from your card at<br/> the <b>end of each journey</b>"));

            // A usable charge needs a non-empty type and a serviceCharge other than the text
            // "null"; any other case shows "Service charge unknown".
            if( card.serviceChargeType != null && !card.serviceChargeType.isEmpty()  && !card.serviceCharge.equals("null")) {
                if (card.serviceChargeType.equals("ABSOLUTE")) {
                    // Absolute charges under one unit are shown in pence: "0.5" becomes 50 and
                    // reads "+ 50p service charge"; "1.50" reads with the currency symbol as "+
                    // £1.50 service charge". Any non-absolute type is shown as a percentage.
                    if (Float.parseFloat(card.serviceCharge) < 1)
                    {
                        float total = (Float.parseFloat(card.serviceCharge)) * 100;
                        ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + String.format("%.0f", total) + "p service charge</b>"));
                    } else {
                        ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ \u00a3" + card.serviceCharge + " service charge</b>"));
                    }
                } else {
                    ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + card.serviceCharge + "% service charge</b>"));
                }
            } else {
                ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("Service charge unknown"));
            }

			yes = (Button) findViewById(R.id.btn_ok);
			yes.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_ok) {

				 // The first-payment flag is already cleared, so this call passes both prompts and
				 // books.
				 payByCard(null);
					
				dismiss();
			}

		}
	}
	
   	/**
   	 * Warning for card payment with more than four passengers: "no" closes without booking, and
   	 * "yes" marks the warning as seen and continues to the first-payment dialog or straight to
   	 * booking.
   	 */
   	public class PassengersPayCard extends Dialog implements android.view.View.OnClickListener {

        public Dialog dialog;
        public Button yes, no;

        public PassengersPayCard(Activity a) {
            super(a);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_pay_passengers);

            getWindow().setBackgroundDrawable(new
                    ColorDrawable(android.graphics.Color.TRANSPARENT));

            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                    dismiss();
            }
			else if (v.getId() == R.id.btn_yes) {
			// Set before payByCard runs again so the passenger check there is skipped.
			popupShown = true;
			
				if (AmberApp.getSettings().getCardFirstPay()){
					AmberApp.getSettings().setCardFirstPay(false);
					FirstTimePay mydialog = new FirstTimePay(BookingActivity.this);
						mydialog.show();
				}
				else{
					payByCard(null);
				}

                
				dismiss();
			}

        }
    }

    /**
     * Sends pickup and destination coordinates, passenger count, the device uuid and the company
     * id to FareTask; the destination must already be set, as changeNumPassengers checks.
     */
    public void newFareEstimate(){

        HashMap<String, String> params = new HashMap<>();

        params.put("pickupLatitude", String.valueOf(mLocationDetails.latitude));
        params.put("pickupLongitude", String.valueOf(mLocationDetails.longitude));
        params.put("destLatitude", String.valueOf(mLocationDetailsDest.latitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("numberOfPassengers", String.valueOf(mLocationDetails.numberOfPassengers));
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        mTask = new FareTask().execute(params);

    }

    /**
     * Puts the destination rows on screen and formats the estimate: equal prices show once
     * ("£12.00"), different ones as a range ("£12.00 - £15.50"). A minimum of "-1.0" replaces both
     * the field and the label with the unavailable message.
     */
    public void setFareEstimate(String minimumPrice, String maximumPrice) {
        initInputFieldDestination();
        boolean isFareUnavailable = false;

        if (minimumPrice.equals(maximumPrice))
            fareEstimate = minimumPrice;
        else
            fareEstimate = minimumPrice + " - " + maximumPrice;

        // Captured before the unavailable replacement, so the info dialog receives the raw price
        // text together with the flag.
        final String fare = fareEstimate;
		
        ((TextView) findViewById(R.id.txt_fare)).setText(fare);
		
		if (minimumPrice.equals("-1.0")){
			isFareUnavailable = true;
			fareEstimate = getString(R.string.fare_unavailable);
			((TextView) findViewById(R.id.txt_fare)).setText(getString(R.string.fare_unavailable));
		}
		
		final boolean unavailable = isFareUnavailable;
		
        // The click listener is replaced on each call, so the dialog always reflects the latest
        // estimate.
        findViewById(R.id.fareInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FareEstimate mydialog = new FareEstimate(BookingActivity.this, fare, unavailable);
                mydialog.show();
            }
        });
    }

    /**
     * Fetches a quote for the current pickup, destination and party size. Every failure path ends
     * in setFareEstimate("-1.0", "-1.0"), which shows the estimate as unavailable.
     */
    class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {

        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            pd.setMessage(getString(R.string.lb_estimating_fare));

            // When offline the dialog is not shown and doInBackground returns null without a
            // request.
            if (!ServerFacade.isOnline(BookingActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;
                pd.show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            String response = null;

            if (!isNetworkAvailable) return null; //EXIT

            try {
                // On an I/O or HTTP error the exception message becomes the response; it then
                // fails JSON parsing below and ends as unavailable, or as null if there is no
                // message.
                response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params[0]);
            } catch (IOException e) {
                response = e.getMessage();
            } catch (HttpException e) {
                isNetworkAvailable = false;
                response = e.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();

            if (response == null) {
                setFareEstimate("-1.0", "-1.0");
            } else {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if (APIURL.isResponseSuccessful(jResponse)) {

                        // The first price entry is the default; an entry whose description matches
                        // the party, such as "6 Seater" for six passengers, overrides it. An empty
                        // array throws at index 0 and ends as unavailable.
                        JSONArray jsonArray = jResponse.getJSONArray("prices");

                        double minimumPrice = jsonArray.getJSONObject(0).getDouble("minimumPrice");
                        double maximumPrice = jsonArray.getJSONObject(0).getDouble("maximumPrice");
						
						for (int i = 0; i < jsonArray.length(); i++) {
						
							JSONObject object = jsonArray.getJSONObject(i);
								if (object.getString("description").equals(mLocationDetails.numberOfPassengers+" Seater")) {
									minimumPrice = object.getDouble("minimumPrice");
									maximumPrice = object.getDouble("maximumPrice");
									break;
								}
								
						}
						
                        String finalMinimum;
                        String finalMaximum;

                        // Positive prices get two decimals, with any locale comma turned into a
                        // dot, and the currency symbol: 12.5 becomes "£12.50". A server price of
                        // -1 becomes "-1.0" through String.valueOf, which setFareEstimate treats
                        // as unavailable.
                        if (minimumPrice > 0 && maximumPrice > 0){
                            finalMinimum = "\u00a3" + String.format("%.2f", minimumPrice).replace(',', '.');
                            finalMaximum = "\u00a3" + String.format("%.2f", maximumPrice).replace(',', '.');
                        } else {
                            finalMinimum = String.valueOf(minimumPrice);
                            finalMaximum = String.valueOf(maximumPrice);
                        }

                        setFareEstimate(finalMinimum, finalMaximum);
                    } else {
                        setFareEstimate("-1.0", "-1.0");
                    }

                } catch (JSONException e) {
                    setFareEstimate("-1.0", "-1.0");
                }

            }

        }
    }

    /**
     * Fetches the zone's wait time and fully booked intervals, animating the loading wheel
     * meanwhile; with no network or a failed request the wait hint is shown instead.
     */
    private class ZoneInfoLoadTask extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // Offline: a toast is shown, the timer never starts and the null result leads to the
            // hint.
            if (!ServerFacade.isOnline(BookingActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(BookingActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                startTimerAnimation();
            }
        }

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            JSONObject response = null;
            if (isNetworkAvailable) {
                try {
                    // Network, HTTP and JSON failures are printed and leave response null.
                    response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, URL_ZONE, params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            stopTimerAnimation(false);
            // optInt gives 0 for a missing "success", so a reply without it counts as failed.
            if (!isCancelled() && result != null && result.optInt("success") != 0) {
                mZoneInfo = new ZoneInfo();
                // A missing waitTime shows the hint but still loads the fully booked intervals,
                // and updateWaitBar may then show the bar again.
                if (result.has("waitTime")) {
                    mZoneInfo.setWaitTime(result.optInt("waitTime"));
                } else {
                    displayWaitBarHint();
                }
                mZoneInfo.setFBIntervals(result.optString("fullyBookedTimes"));
                // The wait bar is evaluated against the time selected when the reply arrives.
                updateWaitBar(mCalendar);
            } else {
                displayWaitBarHint();
            }
        }

        private void displayWaitBarHint() {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the booking. When the reply is not successful it shows a long-wait toast, and if the
     * description is the literal text "null" it queries the retrieve endpoint with the same
     * parameters, and that reply becomes the result.
     */
    private class BookingTask extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // Offline: a toast is shown and doInBackground returns null without a request.
            if (!ServerFacade.isOnline(BookingActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(BookingActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                // The dialog is shared with FareTask, which sets its own message.
                pd.setMessage(getString(R.string.lb_booking_progress));
                pd.show();
            }
        }

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            JSONObject response = null;

            if (!isNetworkAvailable) return null; //EXIT

            try {
				
				HashMap<String, String> p = params[0];
                response = ServerFacade.requestJson(URL_BOOK, p);

                if (!APIURL.isResponseSuccessful(response)) {
                    publishProgress(getString(R.string.msg_long_booking));
                    // A non-successful reply without a description throws JSONException here,
                    // which turns the result into null.
                    if ("null".equals(response.getString("description"))){
                        response = ServerFacade.requestJson(URL_RETRIEVE, p);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (HttpException e) {
                e.printStackTrace();
                response = null;
            } catch (JSONException e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread with the message passed to publishProgress.
            Toast.makeText(BookingActivity.this, values[0], Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            AmberLog.d(TAG, "Response: " + response);
            pd.dismiss();

            // A server description other than "null" is shown to the user; otherwise a generic
            // failure message is shown. Inside the try, a response that cannot supply description,
            // including a null one, ends in the catch and the generic message.
            if (APIURL.isResponseSuccessful(response)) {
                onBookingSuccess(response);
            } else {
                try {
                    if (!"null".equals(response.getString("description"))){
                        ErrorActivity.show(BookingActivity.this, response.getString("description"), true, true);
                    } else {
                        ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);

                }

            }
        }
    }
}
