/*
 * Inflates the layout named by the XML layout attribute into this frame and finds the
 * SliderContainer with id dateSliderContainer inside it. Setters for time, bounds and the change
 * listener pass straight to that container. The context must be an Activity because its layout
 * inflater is used. The container's current time is saved in a Bundle and restored through the
 * container.
 */
package uk.co.beldanor.lib.view.dateslider;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

import uk.co.beldanor.lib.R;

public class DateSliderView extends FrameLayout {

    protected int mLayoutID;

    protected SliderContainer mContainer;

    protected Calendar mInitialTime;

    protected Calendar minTime;

    protected Calendar maxTime;

    protected int minuteInterval;

    public DateSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateSliderView, 0, 0);
        int layoutID;
        try {
            // attribute 0: layout, attribute 1: minute interval
            layoutID = a.getResourceId(R.styleable.DateSliderView_layout, -1);
            minuteInterval = a.getInt(R.styleable.DateSliderView_minuteInterval, 1);

            // A missing layout attribute leaves the default of -1, so construction fails rather
            // than inflating nothing.
            if (layoutID < 0) {
                throw new RuntimeException("Layou Id is not specified for " + getClass().getSimpleName());
            }
        } finally {
            // Recycling sits in finally so the typed array is released even when the exception
            // above is thrown.
            a.recycle();
        }

        ((Activity) getContext()).getLayoutInflater().inflate(layoutID, this, true);

        if (minuteInterval > 1 && mInitialTime != null) {
            // round initial time to the nearest interval
            int minute = mInitialTime.get(Calendar.MINUTE);
            // Rounds to the nearest multiple of the interval, with half-way values rounding up.
            // With an interval of 5, minute 7 gives (7+2)/5*5 = 5, offset -2; minute 8 gives
            // (8+2)/5*5 = 10, offset +2.
            int offset = ((minute + minuteInterval / 2) / minuteInterval * minuteInterval) - minute;
            mInitialTime.add(Calendar.MINUTE, offset);
        }

        // The inflated layout must contain this id as a SliderContainer, or the cast or the next
        // line fails.
        mContainer = (SliderContainer) findViewById(R.id.dateSliderContainer);
        mContainer.setMinuteInterval(minuteInterval);
    }

    public void setOnTimeChangeListener(SliderContainer.OnTimeChangeListener onTimeChangeListener) {
        mContainer.setOnTimeChangeListener(onTimeChangeListener);
    }

    public void setInitialTime(Calendar pInitialTime)
    {
        mInitialTime = pInitialTime;
        mContainer.setTime(mInitialTime);
    }

    public void setMinTime(Calendar pMinTime) {
        minTime = pMinTime;
        // A null bound is stored but not passed on, so the container keeps whatever bound it had
        // before.
        if (minTime != null) {
            mContainer.setMinTime(minTime);
        }
    }

    public void setMaxTime(Calendar pMaxTime) {
        maxTime = pMaxTime;
        if (maxTime != null) {
            mContainer.setMaxTime(maxTime);
        }
    }

    public void setTime(Calendar time) {
        mContainer.setTime(time);
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = new Bundle();

        state.putParcelable("parent_state", super.onSaveInstanceState());
        // Saves the container's current time, not the initial time.
        state.putSerializable("time", getTime());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable pState)
    {
        // Assumes the state is the Bundle built above; the parent state is unwrapped first.
        Bundle b = (Bundle) pState;
        super.onRestoreInstanceState(b.getParcelable("parent_state"));

        Calendar time = (Calendar) b.getSerializable("time");
        // A missing saved time leaves the container's time as it is.
        if(time != null) {
            mInitialTime = time;
            mContainer.setTime(mInitialTime);
        }
    }

    public Calendar getTime()
    {
        return mContainer.getTime();
    }
}
