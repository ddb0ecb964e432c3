/*
 * A date-slider item keeps the start time, end time and full label it was given. It shows the
 * label split at the first space: the part before the space goes on the top line and the rest goes
 * below. Values come either from a TimeObject or from another TimeView; only the TimeView copy
 * also carries the out-of-bounds state. Both text lines take their size, line spacing and bold
 * centre styling from the constructor.
 */
package uk.co.beldanor.lib.view.dateslider.timeview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.beldanor.lib.view.dateslider.TimeObject;

/**
 * Item showing its label on two lines: the first word large above the rest. The centre item is
 * bold; items out of bounds are grey.
 */
public class DayTimeMonthLayoutView extends LinearLayout implements TimeView {

    /**
     * Top line: the label up to its first space.
     */
    private final TextView mTopView;
    /**
     * Bottom line: the rest of the label after the first space.
     */
    private final TextView mBottomView;
    private final ColorStateList mTextColors;
    private long mStartTime;
    private long mEndTime;
    private String mText = "";
    private boolean mOutOfBounds;

    public DayTimeMonthLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mTopView = new TextView(context);
        mTopView.setGravity(Gravity.CENTER);
        mTopView.setTextSize(topTextSize);
        mTopView.setLineSpacing(0, lineHeight);
        mBottomView = new TextView(context);
        mBottomView.setGravity(Gravity.CENTER);
        mBottomView.setTextSize(bottomTextSize);
        mBottomView.setLineSpacing(0, lineHeight);
        if (isCenterView) {
            mTopView.setTypeface(Typeface.DEFAULT_BOLD);
            mBottomView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The default colours are captured before any setTextColor call, so setOutOfBounds(false)
        // can restore them later. Both lines share the top view's defaults.
        mTextColors = mTopView.getTextColors();
        addView(mTopView);
        addView(mBottomView);
    }

    @Override
    public void setVals(TimeObject pTimeObject) {
        // Copying from a TimeObject leaves the out-of-bounds flag and the colours as they were.
        setVals(pTimeObject.text.toString(), pTimeObject.startTime, pTimeObject.endTime);
    }

    @Override
    public void setVals(TimeView pTimeView) {
        setVals(pTimeView.getTimeText(), pTimeView.getStartTime(), pTimeView.getEndTime());
        // The flag and the grey colouring come along too, so a view refilled from another view
        // looks the same as its source.
        setOutOfBounds(pTimeView.isOutOfBounds());
    }

    private void setVals(String text, long startTime, long endTime) {
        mText = text;
        mStartTime = startTime;
        mEndTime = endTime;
        // For example, "Mon 5 Jan" shows "Mon" on top and "5 Jan" below. A label with no space
        // goes wholly on top, and the bottom line is cleared.
        int split = text.indexOf(' ');
        mTopView.setText(split < 0 ? text : text.substring(0, split));
        mBottomView.setText(split < 0 ? "" : text.substring(split + 1));
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public String getTimeText() {
        return mText;
    }

    @Override
    public boolean isOutOfBounds() {
        return mOutOfBounds;
    }

    @Override
    public void setOutOfBounds(boolean pOutOfBounds) {
        mOutOfBounds = pOutOfBounds;
        // Grey overrides every state of the text colours. Clearing the flag puts back the full
        // ColorStateList captured at construction.
        if (pOutOfBounds) {
            mTopView.setTextColor(Color.GRAY);
            mBottomView.setTextColor(Color.GRAY);
        } else {
            mTopView.setTextColor(mTextColors);
            mBottomView.setTextColor(mTextColors);
        }
    }
}
