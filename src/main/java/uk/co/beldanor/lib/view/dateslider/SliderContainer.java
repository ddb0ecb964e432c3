package uk.co.beldanor.lib.view.dateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Holds the slider's time, kept between the minimum and maximum time and on the minute interval;
 * the listener is told of every change.
 */
public class SliderContainer extends LinearLayout {

    private Calendar mTime = Calendar.getInstance();
    private Calendar mMinTime;
    private Calendar mMaxTime;
    private int mMinuteInterval = 1;
    private OnTimeChangeListener mOnTimeChangeListener;

    public SliderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mOnTimeChangeListener = listener;
    }

    public void setMinuteInterval(int minuteInterval) {
        mMinuteInterval = minuteInterval;
        setTime(mTime);
    }

    public void setMinTime(Calendar minTime) {
        mMinTime = (Calendar) minTime.clone();
        setTime(mTime);
    }

    public void setMaxTime(Calendar maxTime) {
        mMaxTime = (Calendar) maxTime.clone();
        setTime(mTime);
    }

    /**
     * Clamps the time to the bounds, then rounds it up to the interval, stepping back one interval
     * if that passes the maximum.
     */
    public void setTime(Calendar time) {
        Calendar c = (Calendar) time.clone();
        if (mMinTime != null && c.before(mMinTime)) {
            c = (Calendar) mMinTime.clone();
        }
        if (mMaxTime != null && c.after(mMaxTime)) {
            c = (Calendar) mMaxTime.clone();
        }
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int minute = c.get(Calendar.MINUTE);
        c.add(Calendar.MINUTE, (minute + mMinuteInterval - 1) / mMinuteInterval * mMinuteInterval - minute);
        if (mMinTime != null && c.before(mMinTime)) {
            c.add(Calendar.MINUTE, mMinuteInterval);
        }
        if (mMaxTime != null && c.after(mMaxTime)) {
            c.add(Calendar.MINUTE, -mMinuteInterval);
        }
        mTime = c;
        if (mOnTimeChangeListener != null) {
            mOnTimeChangeListener.onTimeChange(getTime());
        }
    }

    public Calendar getTime() {
        return (Calendar) mTime.clone();
    }

    public interface OnTimeChangeListener {
        void onTimeChange(Calendar time);
    }
}
