/*
 * Binds rows of a bookings cursor to item_booking list rows, showing address, post code, a status
 * icon and a booking-time label. Each row's background depends on whether its id is in the
 * selected-id set passed in by the owning activity, so the caller keeps that set current and
 * refreshes the list to show changes. Colors and icon ids are resolved once in the constructor.
 * Text is grayed for bookings that are neither live nor in the future, and cancelled bookings show
 * a red canceled label instead of the time.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingsHistoryAdapter extends CursorAdapter {

    public static final String TAG = BookingsHistoryAdapter.class.getSimpleName();
    private final int mColorTextRed;
    private final int mColorTextGrey;
    private final int mColorTextGreen;
    private final int mColorTextPrimLight;
    private final int mColorTextSecLight;
    private final int mClock;
    private final int mCancelled;
    private final int mActive;
    /**
     * Captured once at construction, so the choice between the active and clock icons compares
     * against the adapter's creation time, not the moment each row is bound.
     */
    private final long currentTime;

    /**
     * Shared with the caller rather than built here; bindView tests row ids against it.
     */
    private final Set<Long> mSelectedItem;

    private final MyBookingsActivity mActivity;

    public BookingsHistoryAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selected, MyBookingsActivity parent) {
        super(context, c, autoRequery);
        mSelectedItem = selected;
        mActivity = parent;
        mColorTextRed = context.getResources().getColor(R.color.item_booking_cancel);
        mColorTextGrey = context.getResources().getColor(R.color.item_booking_normal);
        mColorTextGreen = context.getResources().getColor(R.color.item_booking_booked);
        mColorTextPrimLight = context.getResources().getColor(android.R.color.primary_text_light);
        mColorTextSecLight = context.getResources().getColor(android.R.color.secondary_text_light);
        mClock = R.drawable.new_ic_clock;
        mCancelled = R.drawable.new_ic_cancelled;
        mActive = R.drawable.new_ic_active_booking;
        currentTime = System.currentTimeMillis();
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        int position = cursor.getPosition();
        // CursorAdapter moves the cursor to this position before calling bindView, so getItemId
        // returns this row's _id.
        if (mSelectedItem.contains(getItemId(position))) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }
        UiUtils.setText(view, R.id.txt_title, cursor.getString(cursor.getColumnIndex("address")));
        UiUtils.setText(view, R.id.txt_subtitle, cursor.getString(cursor.getColumnIndex("postCode")));
        long bookingTime = cursor.getLong(cursor.getColumnIndex("bookingTime"));
        boolean isCanceled = cursor.getInt(cursor.getColumnIndex("isCanceled")) == 1;
        // Runs before the cancelled branch, so for a cancelled row the time label's color set here
        // is then overwritten with red.
        if (Booking.inLiveInterval(bookingTime) || UiUtils.isFutureTime(bookingTime)) {
            restoreContentColor(view);
        } else {
            grayTheContent(view);
        }

        ImageView img = (ImageView) view.findViewById(R.id.anc_img1);
        // A new tinted arrow drawable is built for every row that is bound.
        Drawable tintedDrawable = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_arrow, R.color.orange);
        ImageView arrow = (ImageView) view.findViewById(R.id.anc_img2);
        arrow.setImageDrawable(tintedDrawable);

        if (isCanceled) {
            img.setImageResource(mCancelled);
            UiUtils.setText(view, R.id.txt_booking_time, R.string.lb_canceled);
            UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextRed);
        } else {

            // A non-cancelled booking with a time of 0 or less sets neither icon nor time label,
            // so a recycled row keeps the values it last showed.
            if (bookingTime > 0) {
                // Example: a booking one hour after the adapter was created gets the active icon,
                // while one before that time gets the clock icon, even if it is still in the live
                // interval.
                if (bookingTime > currentTime) {
                    img.setImageResource(mActive);
                } else {
                    img.setImageResource(mClock);
                }
                UiUtils.setText(view, R.id.txt_booking_time, UiUtils.formatBookingTime(bookingTime));
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated with no parent, so the item root's layout params are not resolved against the
        // list.
        return LayoutInflater.from(context).inflate(R.layout.item_booking, null);
    }

    /**
     * Used for bookings outside the live interval and not in the future; restoreContentColor sets
     * all three colors back, which recycled rows need.
     */
    private void grayTheContent(View view) {
        UiUtils.setTextColor(view, R.id.txt_title, mColorTextGrey);
        UiUtils.setTextColor(view, R.id.txt_subtitle, mColorTextGrey);
        UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextGrey);
    }

    private void restoreContentColor(View view) {
        UiUtils.setTextColor(view, R.id.txt_title, mColorTextPrimLight);
        UiUtils.setTextColor(view, R.id.txt_subtitle, mColorTextSecLight);
        UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextGreen);
    }

}
