/*
 * Day labeler whose items show in DayTimeMonthLayoutView and get their text and time range from
 * Util.getDayMonth.
 */
package uk.co.beldanor.lib.view.dateslider.labeler;

import android.content.Context;

import java.util.Calendar;

import uk.co.beldanor.lib.view.dateslider.TimeObject;
import uk.co.beldanor.lib.view.dateslider.timeview.DayTimeMonthLayoutView;
import uk.co.beldanor.lib.view.dateslider.timeview.TimeView;

/**
 * Creates items labeled with day of week and month and a day.
 */
public class DayDateMonthLabeler extends DayLabeler {

    /**
     * Keeps its own copy of the format string so it can be passed to Util.getDayMonth.
     */
    private String mFormatString;

    public DayDateMonthLabeler(String formatString) {
        super(formatString);
        mFormatString = formatString;
    }

    @Override
    public TimeView createView(Context context, boolean isCenterView) {
        // Both centre and side views get the same size arguments; only isCenterView differs.
        return new DayTimeMonthLayoutView(context, isCenterView, 28, 8, 0.8F);
    }

    @Override
    protected TimeObject timeObjectfromCalendar(Calendar c) {
        return Util.getDayMonth(c, mFormatString);
    }
}
