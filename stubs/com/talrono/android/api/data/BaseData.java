// Stand-in for the card-payment client's BaseData.
package com.talrono.android.api.data;

public class BaseData {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
