package uk.co.beldanor.lib.view.dateslider.labeler;

import java.util.Calendar;

import uk.co.beldanor.lib.view.dateslider.TimeObject;

public class Util {

    /**
     * The item for the day of c: from its midnight to the last millisecond before the next one,
     * labelled with formatString applied to c (e.g. "%1$ta %1$te %1$tb").
     */
    public static TimeObject getDayMonth(Calendar c, String formatString) {
        Calendar start = (Calendar) c.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        return new TimeObject(String.format(formatString, c), start.getTimeInMillis(), end.getTimeInMillis() - 1);
    }
}
