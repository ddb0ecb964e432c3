/*
 * Holds fully booked time ranges parsed from a comma-separated list of timestamps and answers
 * questions about where a given time falls in them. setFBIntervals replaces the list, pairing
 * alternate entries into start and end values in epoch milliseconds. The query methods share
 * getActualInterval, which picks the containing interval that ends soonest, and report either its
 * end as the next bookable time or its length.
 */
package uk.co.beldanor.lib.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ZoneInfo {
    private List<Interval> mFullyBookedIntervals = new ArrayList<Interval>();
    public int waitTime = -1;

    /**
     * Entries are paired in order, so "a,b,c" gives one interval from a to b and the unpaired c is
     * dropped; an empty or null string leaves the list empty.
     */
    public void setFBIntervals(String intervals) {
        mFullyBookedIntervals.clear();

        if (!TextUtils.isEmpty(intervals)) {
            long start = -1, end = -1;
            String[] strIntervals = intervals.split(",");
            for (int i = 0; i < strIntervals.length; i++) {
                if (i % 2 == 0) {
                    start = parseData(strIntervals[i].trim());
                } else {
                    end = parseData(strIntervals[i].trim());
                }

                if (start >= 0 && end >= 0) {
                    Interval intervalItem = new Interval();
                    intervalItem.start = start;
                    intervalItem.end = end;
                    mFullyBookedIntervals.add(intervalItem);
                    start = end = -1;
                }
            }
        }
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public boolean isInFlullyBookedZone(long time) {
        boolean inZone = false;
        if (!mFullyBookedIntervals.isEmpty()) {
            for (Interval interval : mFullyBookedIntervals) {
                // Bounds are exclusive, so a time exactly at an interval's start or end is not
                // inside it.
                if (time > interval.start && time < interval.end) {
                    inZone = true;
                    break;
                }
            }
        }

        return inZone;
    }

    /**
     * Each entry must carry its own offset, e.g. +0000; text that cannot be parsed gives -1.
     */
    @SuppressLint("SimpleDateFormat")
    private long parseData(String target) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        long time = -1;
        try {
            Date result = df.parse(target);
            time = result.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Returns the end of the soonest-ending containing interval, or the target unchanged when it
     * is outside every interval.
     */
    public long getNearestAvailableBookTime(long targetTimeMillis) {
        Interval actualInterval = getActualInterval(targetTimeMillis);
        return actualInterval != null ? actualInterval.end : targetTimeMillis;
    }

    /**
     * Returns the full length of that interval, not the time remaining, or 0 when none contains
     * the target.
     */
    public long getNearestFBBTimeInterval(long targetTimeMillis) {
        Interval actualInterval = getActualInterval(targetTimeMillis);
        return actualInterval != null ? actualInterval.end - actualInterval.start : 0;
    }

    /**
     * Keys are list indexes, so the winner is fetched back from the list; with equal remaining
     * times the lower index wins because the comparison is strict.
     */
    private Interval getActualInterval(long targetTimeMillis) {
        SparseArray<Long> actuaLintervals = new SparseArray<Long>();
        for (int i = 0; i < mFullyBookedIntervals.size(); i++) {
            Interval fbInterval = mFullyBookedIntervals.get(i);

            if (targetTimeMillis > fbInterval.start && targetTimeMillis < fbInterval.end) {
                Long diff = fbInterval.end - targetTimeMillis;
                actuaLintervals.put(i, diff);
            }
        }

        int keyOfMinDiff = -1;
        long minDiff = Long.MAX_VALUE;
        for (int i = 0; i < actuaLintervals.size(); i++) {
            int tempKey = actuaLintervals.keyAt(i);
            Long diff = actuaLintervals.get(tempKey);
            if (diff < minDiff) {
                minDiff = diff;
                keyOfMinDiff = tempKey;
            }
        }

        return keyOfMinDiff >= 0 ? mFullyBookedIntervals.get(keyOfMinDiff) : null;
    }

    /**
     * Both bounds are epoch milliseconds as returned by parseData.
     */
    private class Interval {
        private long start;
        private long end;
    }
}
