package uk.co.beldanor.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.beldanor.lib.view.dateslider.DateSliderView;
import uk.co.beldanor.lib.view.dateslider.SliderContainer;

/**
 * <p>A custom view based on <b>DateSlider</b>
 * that has been customised for Amber application use.</p>
 * <p>With Title, Date and Time.</p>
 */
public class AmberTimeSlider extends DateSliderView {

    private TextView mTitleDay;
    private TextView mTitleTime;
    private View mLockSliderView;
    private List<SliderContainer.OnTimeChangeListener> mListeners = new ArrayList<>();

    private static final int MINUTE_INTERVAL = 5;

    public AmberTimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replaces whatever interval the layout attribute gave the base constructor, so this
        // slider always steps in 5 minutes.
        mContainer.setMinuteInterval(MINUTE_INTERVAL);
        // Field initialisers run after super() returns, so mTimeListener is already assigned here.
        setOnTimeChangeListener(mTimeListener);
    }

    // Updates the titles on every container change and notifies listeners when the shown time changes.
    private SliderContainer.OnTimeChangeListener mTimeListener = new SliderContainer.OnTimeChangeListener() {
        @Override
        public void onTimeChange(Calendar time) {
            // Both title views must be set before the first time change, or this throws. The day
            // title shows the full month name, two-digit day and weekday name.
            mTitleDay.setText(String.format("%1$tB %1$td %1$tA", time));

            // %tR gives 24-hour hours and minutes, e.g. 09:05.
            String timeLabel = String.format("%1$tR", time);
            // Listeners are notified only when the shown HH:MM label differs, not on every
            // container callback.
            if (!timeLabel.equals(mTitleTime.getText())) {
                mTitleTime.setText(timeLabel);

                // Propagate change to listeners.
                for (SliderContainer.OnTimeChangeListener listener : mListeners) {
                    listener.onTimeChange(time);
                }
            }
        }
    };

    public synchronized void setTitleDay(TextView titleDay) {
        mTitleDay = titleDay;
    }

    public synchronized void setTitleTime(TextView titleTime) {
        mTitleTime = titleTime;
    }

    /**
     * Add listener interested on changes of time.
     */
    public void addTimeChangedListener(SliderContainer.OnTimeChangeListener listener) {
        // Duplicates are kept and notified once each. Don't add or remove listeners from inside a
        // callback, since the list is being iterated then.
        mListeners.add(listener);
    }

    /**
     * Removes time change listener.
     */
    public void removeTimeChangeListener(SliderContainer.OnTimeChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Sets scroll widget scrollable state. Value <b>true</b> means that slider view is now scrollable.
     * <b>False</b> means slider view is locked in place and can not be manually changed by the end user.
     */
    public void setScrollable(boolean isEnabled) {
        // Does nothing until setLockSliderView has been called.
        if (mLockSliderView != null) {
            if (isEnabled) {
                mLockSliderView.setVisibility(View.GONE);
            } else {
                mLockSliderView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets provided view as a helper view to disable scrolling of DateSlider.
     * Helper view captures touch events which avoids scrolling of the DateSlider.
     */
    public void setLockSliderView(View lockSliderView) {
        mLockSliderView = lockSliderView;
        // The slider starts scrollable, with the lock view hidden.
        mLockSliderView.setVisibility(View.GONE);
        mLockSliderView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lock in place by consuming an event, thus capturing it from other listeners.
                return true;
            }
        });
    }

}
