/*
 * Supplies the day wheel with 31 entries: index 0 shows the today string, and index n shows the
 * base calendar's date plus n days as weekday, month and day with each word capitalized. The entry
 * whose index matches currentValue is drawn larger and black, and the rest smaller and gray, so
 * callers call setCurrentValue and let the wheel redraw when the selection moves. Item text comes
 * only from getItem; getItemText returns an empty string.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.apache.commons.lang3.text.WordUtils;

import uk.co.beldanor.lib.R;

/**
 * 
 * Adapter for time picking wheel.
 * Provide today and next 30 days for reservation. 
 */
public class DayArrayAdapter extends AbstractWheelTextAdapter {
    // Count of days to be shown
    private final int daysCount = 30;

    /**
     * Index of the highlighted day, starting at 0 for today.
     */
    int currentValue = 0;
    
    Calendar calendar;
    Context ctx;
    
    public DayArrayAdapter(Context context, Calendar calendar) {
        super(context, R.layout.time2_day, NO_RESOURCE);

        this.calendar = calendar;
        this.ctx = context;
        setItemTextResource(R.id.time2_weekday);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        TextView weekday;
        if (cachedView == null) {
            cachedView = super.getItem(index, cachedView, parent);
        }
        
        // Cloned so adding days never changes the shared base calendar; for example, index 3 from
        // a Monday gives Thursday.
        Calendar newCalendar = (Calendar) calendar.clone();
        newCalendar.add(Calendar.DAY_OF_YEAR, index);
        
        weekday = (TextView) cachedView.findViewById(R.id.time2_weekday);
        // Weekday and month names follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM d");
        
        if (index == 0) {
        	weekday.setText(ctx.getString(R.string.lb_today));
        } else {
        	weekday.setText(WordUtils.capitalize(sdf.format(newCalendar.getTime())));
    	}

        if (index == currentValue) {
            weekday.setTextSize(22);
            weekday.setTextColor(Color.BLACK);
        } else {
            weekday.setTextSize(14);
            weekday.setTextColor(0xFFBDBDBD);
        }
     
        return cachedView;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }
    
    @Override
    public int getItemsCount() {
        // Today plus the 30 following days, so indices run from 0 to 30.
        return daysCount+1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return "";
    }
}
