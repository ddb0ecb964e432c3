// Stand-in for the card-payment client's CardAddress (the billing postcode).
package com.talrono.android.api.data;

public class CardAddress extends BaseData {
    private String postCode;

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }
}
