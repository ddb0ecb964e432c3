/*
 * One field in a chain of passcode fields, where each field links back to the one before it. The
 * field wraps its keyboard input connection so that a backspace in an empty field moves focus to
 * the previous field. The backspace itself is still passed on.
 */
package uk.co.beldanor.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * One field of a passcode chain; backspace in an empty field moves focus to the previous one.
 */
public class PasscodeEditText extends EditText {

    /**
     * Set from outside to build the chain; null marks the first field, where backspace never moves
     * focus.
     */
    public PasscodeEditText previous;

    public PasscodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PasscodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasscodeEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every input connection the keyboard gets is wrapped, so both key events and text deletes
        // pass through the checks below.
        return new PasscodeInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class PasscodeInputConnection extends InputConnectionWrapper {

        public PasscodeInputConnection(InputConnection target, boolean fullEditor) {
            super(target, fullEditor);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // Focus moves only when this field is already empty; a field holding "4" just
                // deletes its digit on the first backspace.
                if (previous != null && getText().toString().isEmpty()) {
                    previous.requestFocus();
                }
            }

            // Each event, including one that triggered a focus move, still reaches the wrapped
            // connection.
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Treat a single-character backward delete as a backspace key press.
            if (beforeLength == 1 && afterLength == 0) {
                // Some soft keyboards delete with deleteSurroundingText(1, 0) instead of sending a
                // key. Turning that into a down/up key pair lets it reach the empty-field check.
                // The up event is sent only if the down event returned true.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

}
