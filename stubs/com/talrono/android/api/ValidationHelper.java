// Stand-in for the card-payment client's ValidationHelper.
package com.talrono.android.api;

public final class ValidationHelper {
    // A Maestro issue number is one or two digits.
    public static boolean checkIssueNumber(String issueNumber) {
        return issueNumber != null && issueNumber.matches("\\d{1,2}");
    }
}
