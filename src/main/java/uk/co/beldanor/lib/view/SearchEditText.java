/*
 * When a finger lifts, the touch handling works out which compound drawable, if any, lies under it
 * and calls the listener. It then passes the event on to the normal EditText handling, so cursor
 * placement and focus still happen. findTarget tests the sides in the order left, right, top,
 * bottom. Where two strips overlap at a corner, a horizontal side therefore wins over a vertical
 * one.
 */
package uk.co.beldanor.lib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports taps on its compound drawables to a DrawableClickListener.
 */
public class SearchEditText extends EditText {

    private DrawableClickListener mClickListener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        mClickListener = listener;
    }

    /**
     * A tap ending inside a drawable's strip (padding included) is reported, then handled as a
     * normal tap too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is checked, so a press that starts elsewhere and ends on a drawable still
        // counts. With no listener set, no target is computed.
        if (event.getAction() == MotionEvent.ACTION_UP && mClickListener != null) {
            DrawableClickListener.DrawablePosition target = findTarget(event.getX(), event.getY());
            if (target != null) {
                mClickListener.onClick(target);
            }
        }
        return super.onTouchEvent(event);
    }

    private DrawableClickListener.DrawablePosition findTarget(float x, float y) {
        // A lift outside the view, for example after dragging off it, reports nothing.
        if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
            return null;
        }
        // Order: left, top, right, bottom
        Drawable[] drawables = getCompoundDrawables();
        // The compound padding spans the drawable, its drawable padding and the view's own
        // padding, so the whole strip counts as the drawable.
        if (drawables[0] != null && x <= getCompoundPaddingLeft()) {
            return DrawableClickListener.DrawablePosition.LEFT;
        }
        // For example, with a width of 300 and a right compound padding of 48, any x from 252 to
        // 299 reports RIGHT.
        if (drawables[2] != null && x >= getWidth() - getCompoundPaddingRight()) {
            return DrawableClickListener.DrawablePosition.RIGHT;
        }
        if (drawables[1] != null && y <= getCompoundPaddingTop()) {
            return DrawableClickListener.DrawablePosition.TOP;
        }
        if (drawables[3] != null && y >= getHeight() - getCompoundPaddingBottom()) {
            return DrawableClickListener.DrawablePosition.BOTTOM;
        }
        return null;
    }

    /**
     * Implemented by the screen that owns the field; onClick runs on the UI thread during touch
     * handling.
     */
    public interface DrawableClickListener {

        enum DrawablePosition { LEFT, TOP, RIGHT, BOTTOM }

        void onClick(DrawablePosition target);
    }
}
