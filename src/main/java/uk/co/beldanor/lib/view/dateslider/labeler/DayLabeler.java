package uk.co.beldanor.lib.view.dateslider.labeler;

import android.content.Context;

import java.util.Calendar;

import uk.co.beldanor.lib.view.dateslider.TimeObject;
import uk.co.beldanor.lib.view.dateslider.timeview.TimeView;

/**
 * Base of the labelers whose items each cover one day.
 */
public abstract class DayLabeler {

    /**
     * Format of an item's label, applied to the item's Calendar.
     */
    protected final String formatString;

    public DayLabeler(String formatString) {
        this.formatString = formatString;
    }

    public abstract TimeView createView(Context context, boolean isCenterView);

    protected abstract TimeObject timeObjectfromCalendar(Calendar c);
}
