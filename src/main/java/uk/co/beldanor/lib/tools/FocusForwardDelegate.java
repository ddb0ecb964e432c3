package uk.co.beldanor.lib.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Moves the focus to the next field once a character has been entered; does nothing without a
 * next field.
 */
public class FocusForwardDelegate implements TextWatcher {

    private final EditText mNext;

    public FocusForwardDelegate(EditText next) {
        mNext = next;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mNext != null && s.length() > 0) {
            mNext.requestFocus();
        }
    }
}
