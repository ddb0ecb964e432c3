/*
 * Shows the active booking count from AmberDataHelper as badge text and hides the badge when there
 * are no active bookings. While the view is attached to a window it listens for the local
 * booking-changed broadcast. Attaching registers the receiver and then sends that same broadcast,
 * so the badge fills in at once rather than waiting for the next real change. Detaching
 * unregisters the receiver before the superclass detach runs.
 */
package uk.co.beldanor.lib.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.co.beldanor.lib.db.AmberDataHelper;

public class NotificationCountBadge extends TextView {

    public NotificationCountBadge(Context context) {
        super(context);
    }

    public NotificationCountBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationCountBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow()  {
        super.onAttachedToWindow();
        registerReceiver();
    }

    private void registerReceiver() {
        // Registration must come before the broadcast below; otherwise the self-sent update would
        // be missed and the badge would stay empty until the next change.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBadgeUpdater,
                new IntentFilter(AmberDataHelper.ACTION_ACTIVE_BOOKING_CHANGED));

        // Signal update
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AmberDataHelper.ACTION_ACTIVE_BOOKING_CHANGED));
    }

    @Override
    protected void onDetachedFromWindow()  {
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    private void unregisterReceiver() {
        if (mBadgeUpdater != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBadgeUpdater);
        }
    }

    /**
     * Reads the count afresh on each broadcast, so several quick broadcasts just show the latest
     * value.
     */
    private BroadcastReceiver mBadgeUpdater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get booking amount.
            int bookingAmount = AmberDataHelper.getActiveBookingAmount();
            // A count of 3 shows "3" and is visible; 0 or a negative count clears the text and
            // removes the badge from layout with GONE.
            if (bookingAmount > 0) {
                setText(String.valueOf(bookingAmount));
                setVisibility(VISIBLE);
            } else {
                setText(null);
                setVisibility(GONE);
            }
        }
    };

}
