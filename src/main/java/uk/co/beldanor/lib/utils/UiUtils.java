/*
 * Static helpers for Android screens: unit conversion between dip and pixels, tinted drawables,
 * validation of text typed into EditText fields, and formatting of times for display. Each
 * getValid* method reads a field through getValidValue or directly, then either marks the field
 * with an error and throws ValidationException, or returns "-1" when noException is set. The time
 * formatters build a format string from DATE_DISPLAY_PATTERN and a relative phrase, then fill it
 * with one Calendar, a count and a unit. Several helpers read the app-wide Context from
 * AmberApp.getInstance().
 */
package uk.co.beldanor.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

public class UiUtils {
    /**
     * Every conversion reads argument 1 as a Calendar, giving day of month, abbreviated month
     * name, year and 24-hour time, in the default locale's month names.
     */
    public static final String DATE_DISPLAY_PATTERN = "%1$td %1$tb. %1$tY, %1$tH:%1$tM";

    private static final String TAG = UiUtils.class.getSimpleName();
    /**
     * Anchored by matches(), so the whole string must be a local part of letters, digits and %_.+-
     * then @, a domain and a dot with a 2 to 6 letter ending.
     */
    private static final String EMAIL_PATTERN = "\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b";
    /**
     * An optional leading + and 10 to 15 digits, with no spaces or dashes allowed.
     */
    private static final String MOBILE_PATTERN = "\\+?[0-9]{10,15}";
    /**
     * Read through validateName only.
     */
    private static final String NAME_PATERN = "\\s*[a-zA-Z][a-zA-Z\\s]*";

    /**
     * Adding 0.5 before the int cast rounds a positive product to the nearest pixel, e.g. 3 dip at
     * density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dipToPixels(int dip, Context ctx) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    /**
     * The exact product: nothing is truncated here, so no rounding offset is added.
     */
    public static float dipToPixels(float dip, Context ctx) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (dip * scale);
    }

    /**
     * Inverse of dipToPixels, rounding to the nearest dip, e.g. 15px at density 1.5 gives 10.
     */
    public static int pixelsToDip(int px, Context ctx) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public static Drawable getTintedDrawable(Context context, Resources res,
            @DrawableRes int drawableResId, @ColorRes int colorResId) {
        // mutate() keeps the tint off the state that other uses of the resource share.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        int color = res.getColor(colorResId);
        // SRC_IN keeps the drawable's alpha shape but paints every visible pixel in the given
        // colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Empty input is handled by getValidValue first, so with noException an empty field gives
     * "-1", which fails MOBILE_PATTERN and comes back as "-1".
     */
    public static String getValidMobileNumber(View pRootView, int pId, String pErrorMsg,
                                              boolean noException) throws ValidationException {
        String mobileNuber = getValidValue(pRootView, pId, pErrorMsg, noException);

        if (!noException && !isMobileNumber(mobileNuber)) {
            EditText et = (EditText)pRootView.findViewById(pId);
            et.requestFocus();
            et.setError(pErrorMsg);
            throw new ValidationException(pErrorMsg);
        }
        // A UK prefix becomes a leading zero and any other + is dropped, e.g. "+441234567890"
        // gives "01234567890" and "+15551234567" gives "15551234567".
        return noException && !isMobileNumber(mobileNuber) ? "-1"
        : mobileNuber.replace("+44", "0").replace("+", "");
    }

    public static String getValidName(View pRootView, int pId, String pErrorMsg,
            boolean noException) throws ValidationException {
        // The empty-field case shows this fixed string, while pErrorMsg is only used when the text
        // is present but not a valid name.
        String errorEmpty = AmberApp.getInstance().getString(R.string.msg_please_enter_value);
        String name = getValidValue(pRootView, pId, errorEmpty, noException);
        if (!noException && !validateName(name)) {
            EditText et = (EditText)pRootView.findViewById(pId);
            et.requestFocus();
            et.setError(pErrorMsg);
            throw new ValidationException(pErrorMsg);
        }
        // Leading and trailing spaces pass NAME_PATERN and are dropped from the value returned.
        return noException && !validateName(name) ? "-1" : name.trim();
    }

    /**
     * Three cases: an empty optional field returns "", a required field goes to the four-argument
     * overload, and a non-empty optional field is checked here against EMAIL_PATTERN.
     */
    public static String getValidEmail(View pRootView, int pId, String pErrorMsg,
            boolean isOptional, boolean noException) throws ValidationException {
        String email = ((EditText)pRootView.findViewById(pId)).getText().toString();
        // The raw text is not trimmed here, so an optional field holding only spaces goes to the
        // pattern check below and fails it.
        if (TextUtils.isEmpty(email) && isOptional) {
            email = "";
        } else if (!isOptional) {
            email = getValidEmail(pRootView, pId, pErrorMsg, noException);
        } else {
            if (!noException && !validEmailAddres(email)) {
                EditText et = (EditText)pRootView.findViewById(pId);
                et.requestFocus();
                et.setError(pErrorMsg);
                throw new ValidationException(pErrorMsg);
            }

            if (noException && !validEmailAddres(email)) {
                email = "-1";
            }
        }

        return email;
    }

    /**
     * With noException an empty field gives "-1" from getValidValue, which fails the pattern and
     * stays "-1".
     */
    public static String getValidEmail(View pRootView, int pId, String pErrorMsg,
            boolean noException) throws ValidationException {
        String email = getValidValue(pRootView, pId, pErrorMsg, noException);
        if (!noException && !validEmailAddres(email)) {
            EditText et = (EditText)pRootView.findViewById(pId);
            et.requestFocus();
            et.setError(pErrorMsg);
            throw new ValidationException(pErrorMsg);
        }

        if (noException && !validEmailAddres(email)) {
            email = "-1";
        }

        return email;
    }

    public static String getValidValue(View pRootView, int pId, int pErrorMsgId, boolean noException)
    throws ValidationException {
        return getValidValue(pRootView, pId, AmberApp.getInstance().getString(pErrorMsgId), noException);
    }

    /**
     * Throws or returns "-1" for null-free text that is empty or only whitespace; other text is
     * returned untrimmed.
     */
    public static String getValidValue(View pRootView, int pId, String pErrorMsg, boolean noException)
            throws ValidationException {
        EditText et = (EditText)pRootView.findViewById(pId);
        String result = et.getText().toString();
        if (strIsEmpty(result)) {
            if (noException) {
                return "-1";
            } else {
                et.requestFocus();
                // An empty message still moves focus and throws, but leaves the field's error icon
                // unset.
                if (!TextUtils.isEmpty(pErrorMsg)) {
                    et.setError(pErrorMsg);
                }
                throw new ValidationException(pErrorMsg);
            }
        }

        return result;
    }

    /**
     * Treats whitespace-only text as empty, e.g. "   " gives true.
     */
    public static boolean strIsEmpty(String str) {
        return ((str == null) || (str.trim().length() == 0));
    }

    public static boolean isMobileNumber(String pMobileNumber) {
        // Calls matches() on the argument directly, so a null number throws NullPointerException.
        return pMobileNumber.matches(MOBILE_PATTERN);
    }

    /**
     * Matches letters and whitespace with a letter first after any leading whitespace; each
     * character has one place in the pattern, so a long refused name fails at once.
     */
    private static boolean validateName(String pName) {
        boolean isValid;
        if (pName.length() < 1) {
            isValid = false;
        } else {
            Pattern pattern = Pattern.compile(NAME_PATERN);
            Matcher matcher = pattern.matcher(pName);
            isValid = matcher.matches();
        }

        return isValid;
    }

    public static boolean validEmailAddres(String pEmail) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(pEmail);
        return matcher.matches();
    }

    /**
     * Compares against the clock at the moment of the call, so a time equal to now counts as past.
     */
    public static boolean isFutureTime(long pTime) {
        Calendar bookedTime = Calendar.getInstance();
        bookedTime.setTimeInMillis(pTime);

        Calendar currentTime = Calendar.getInstance();

        return bookedTime.after(currentTime);
    }

    public static String formatBookingTime(long pTime) {
        return formatTime(pTime, "Booked for ", Order.ABSOLUTE_FIRST);
    }

    public static String formatMessageTime(long pTime) {
        return formatTime(pTime, null, Order.RELATIVE_FIRST);
    }

    /**
     * Builds one format string whose placeholders are %1$ for the Calendar, %2$d for the count and
     * %3$s for the unit, then fills them in a single String.format call.
     */
    private static String formatTime(long pTime, String leadingString, Order order) {
        StringBuilder pattern = new StringBuilder();
        String relativePattern;
        if (isFutureTime(pTime)) {
            relativePattern = "%2$d %3$s from now";
        } else {
            relativePattern = "%2$d %3$s ago";
        }

        if (leadingString != null) {
            pattern.append(leadingString);
        }

        // RELATIVE_FIRST gives e.g. "3 hours ago (date)", ABSOLUTE_FIRST gives "Booked for date (3
        // hours ago)".
        switch (order) {
            case RELATIVE_FIRST:
                pattern.append(relativePattern);
                pattern.append(" (").append(DATE_DISPLAY_PATTERN).append(")");
                break;

            case ABSOLUTE_FIRST:
                pattern.append(DATE_DISPLAY_PATTERN).append(" (").append(relativePattern).append(")");
                break;
        }

        long timeDiffMillis;
        // The absolute difference lets the same unit choice serve past and future times.
        timeDiffMillis = Math.abs(System.currentTimeMillis() - pTime);

        String timeUnit;
        // The largest unit whose count is useful is chosen, e.g. 90 minutes gives toMinutes 90,
        // not below 60, so toHours 1, below 24, giving "1 hour".
        long timeValue = TimeUnit.MILLISECONDS.toMinutes(timeDiffMillis);
        if (timeValue < 60) {
            timeUnit = "minute";
        } else {
            timeValue = TimeUnit.MILLISECONDS.toHours(timeDiffMillis);
            if (timeValue < 24) {
                timeUnit = "hour";
            } else {
                timeValue = TimeUnit.MILLISECONDS.toDays(timeDiffMillis);
                timeUnit = "day";
            }
        }

        // Only counts above one get a plural, so 1 stays "hour" and 2 becomes "hours".
        if (timeValue > 1) {
            timeUnit += "s";
        }

        Calendar targetTime = Calendar.getInstance();
        targetTime.setTimeInMillis(pTime);
        return String.format(pattern.toString(), targetTime, timeValue, timeUnit);
    }

    /**
     * A missing view gives "" rather than null, so callers can use the result directly.
     */
    public static String getText(View pRootView, int pTextViewId) {
        TextView tv = (TextView) pRootView.findViewById(pTextViewId);
        return tv != null ? tv.getText().toString() : "";
    }

    public static void setText(View pRootView, int pTextViewId, String pText) {
        TextView tv = (TextView) pRootView.findViewById(pTextViewId);
        if (tv != null) {
            tv.setText(pText);
        }
    }

    public static void setText(View pRootView, int pTextViewId, int pTextId) {
        TextView tv = (TextView) pRootView.findViewById(pTextViewId);
        if (tv != null) {
            tv.setText(pTextId);
        }
    }

    /**
     * Does nothing when the id is not found under the root.
     */
    public static void setViewEnabled(FrameLayout pRootView, int pViewId, boolean isEnabled) {
        View view = pRootView.findViewById(pViewId);
        if (view != null) {
            view.setEnabled(isEnabled);
        }
    }

    /**
     * Returns the time, a space and the day, e.g. "14:05 Today" or "14:05 25/12/2015" with the
     * default resource value.
     */
    public static String convertDate(long timestamp, Context context) {
        Calendar now = Calendar.getInstance(Locale.ENGLISH);

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        String time = DateFormat.format("kk:mm", cal).toString();
        String day;
        // Matching day of year and year already fixes the date, so the month check never changes
        // the outcome.
        if (now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
                && now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
            day = "Today";
        }
        else if(context.getString(R.string.date_format).equals("us")) {
            day = DateFormat.format("MM/dd/yyyy", cal).toString();
        }
        else {
            day = DateFormat.format("dd/MM/yyyy", cal).toString();
        }
        return time + " " + day;
    }

    /**
     * <p>Capitalizes all the whitespace separated words in a String.</p>
     *
     * <p>Whitespace is defined by {@link Character#isWhitespace(char)}.</p>
     *
     * <pre>
     * capitalize(null)        = null
     * capitalize("")           = ""
     * capitalize("i am FINE")  = "I Am FINE"
     * </pre>
     *
     * @param str  the String to capitalize, may be null
     * @return the capitalized String, <code>null</code> if null String input
     */
    public static String capitalize(String str) {
        return capitalize(str, null);
    }

    /**
     * <p>Capitalizes all the delimiter separated words in a String.
     * Only the first letter of each word is changed.</p>
     *
     * <p>A <code>null</code> input String returns <code>null</code>.
     * Capitalization uses the Unicode title case, normally equivalent to
     * upper case.</p>
     *
     * @param s  the String to capitalize, may be null
     * @param delimiters  set of characters to determine capitalization, null means whitespace
     * @return capitalized String, <code>null</code> if null String input
     * @see #capitalize(String)
     */
    public static String capitalize(String s, char... delimiters) {
        // A null delimiter array means whitespace, while an explicit empty array returns the input
        // unchanged.
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (TextUtils.isEmpty(s) || delimLen == 0) {
            return s;
        }
        char[] buffer = s.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < buffer.length; i++) {
            char ch = buffer[i];
            // Every delimiter re-arms capitalisation, so runs of delimiters still capitalise only
            // the next non-delimiter character.
            if (isDelimiter(ch, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                // Only the first character of each word changes, e.g. capitalize("jean-luc x",
                // '-') gives "Jean-Luc x", since the space is not a delimiter here.
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    /**
     * <p>Is the character a delimiter.</p>
     *
     * @param ch  the character to check
     * @param delimiters  the delimiters
     * @return true if it is a delimiter
     */
    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertTimeToLondonTime(Calendar calendar) {
        // SimpleDateFormat can be used to parse and format dates.
        // We'll provide our desired format in constructor.
        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The same instant is shown as wall-clock time in the UK zone, whatever the device zone
        // is.
        df.setTimeZone(TimeZone.getTimeZone("Europe/London"));

        Log.d(TAG, "London time: " + df.format(calendar.getTime()));
        return df.format(calendar.getTime());
    }

    /**
     * Without setTimeZone the formatter uses the device's default zone, so the output matches
     * local wall-clock time.
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertTimeToString(final Calendar calendar) {
        // SimpleDateFormat can be used to parse and format dates.
        // We'll provide our desired format in constructor.
        final java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Log.d(TAG, "Local time: " + df.format(calendar.getTime()));
        return df.format(calendar.getTime());
    }

    /**
     * Same layout as convertTimeToString, but starting from epoch milliseconds in the device's
     * default zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertTimeMilisToString(final long dateMilis) {
        // Create a DateFormatter object for displaying date in specified format.
        Date date = new Date(dateMilis);
        final SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df2.format(date);
    }

    /**
     * Uses the target's window token, so the target should be attached to a window for the call to
     * act.
     */
    public static void hideSoftKeyboard(EditText pTarget) {
        InputMethodManager imm = (InputMethodManager)AmberApp.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pTarget.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(EditText pTarget) {
        InputMethodManager imm = (InputMethodManager) AmberApp.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pTarget, 0);
    }

    /**
     * True only when the launch-from-history flag bit is set, whatever other flags the intent
     * carries.
     */
    public static boolean isIntentFromHistory(Intent intent){
        return ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    // Helper Classes

    enum Order {
        /**
         * Chooses whether formatTime puts the absolute date or the relative phrase first.
         */
        ABSOLUTE_FIRST, RELATIVE_FIRST
    };

    /**
     * Carries the message that was also set as the field's error, so callers can show it
     * elsewhere.
     */
    public static class ValidationException extends Exception {
        private static final long serialVersionUID = -6996044615422030120L;

        public ValidationException(String pMessage) {
            super(pMessage);
        }
    }

    /**
     * The instanceof check also covers a missing view, since null is not an instance of TextView.
     */
    public static void setTextColor(View pRoot, int pTxtViewId, int color) {
        View view = pRoot.findViewById(pTxtViewId);
        if (view instanceof TextView) {
            TextView txtView = (TextView) view;
            txtView.setTextColor(color);
        }
    }
}
