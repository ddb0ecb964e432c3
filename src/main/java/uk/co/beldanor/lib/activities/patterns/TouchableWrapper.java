/*
 * Wraps child views in a frame that reports finger down and up to one optional listener, then
 * passes every touch on unchanged so children still receive all events.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP reach the listener, so a gesture ending in ACTION_CANCEL
        // gets no onRelease.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onTouchListener != null)
                    onTouchListener.onTouch();
                break;

            case MotionEvent.ACTION_UP:
                if (onTouchListener != null)
                    onTouchListener.onRelease();
                break;
        }
        // The event always goes on to normal dispatch, so the listener observes touches but never
        // consumes them.
        return super.dispatchTouchEvent(event);
    }

    private OnTouchListener onTouchListener;

    public interface OnTouchListener {
        public void onTouch();

        public void onRelease();
    }

    public void setTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

}
