/*
 * Extends the platform SpannableStringBuilder so that text can be appended with styling spans
 * covering exactly the new text, plus a newline helper.
 */
package uk.co.beldanor.lib.utils;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class SpannableStringBuilder extends android.text.SpannableStringBuilder {

    public static final StyleSpan BOLD_STYLE_SPAN = new StyleSpan(Typeface.BOLD);

    public SpannableStringBuilder(CharSequence builder) {
        super(builder);
    }

    public void appendWithSpans(CharSequence text, Object... spans) {
        int start = this.length();
        int end = start + text.length();
        append(text);

        for (Object span : spans) {
            // INCLUSIVE_INCLUSIVE means text later inserted at either edge of this range also
            // takes the spans.
            setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    public void appendLineBreak() {
        append("\n");
    }
}
