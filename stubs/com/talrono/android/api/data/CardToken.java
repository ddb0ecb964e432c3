// Stand-in for the card-payment client's CardToken: the stored card as the service names it.
package com.talrono.android.api.data;

public class CardToken extends BaseData {
    private final int cardType;
    private final String cardLastFour;
    private final String cardToken;
    private final String endDate;

    CardToken(int cardType, String cardLastFour, String cardToken, String endDate) {
        this.cardType = cardType;
        this.cardLastFour = cardLastFour;
        this.cardToken = cardToken;
        this.endDate = endDate;
    }

    public int getCardType() {
        return cardType;
    }

    public String getCardLastFour() {
        return cardLastFour;
    }

    public String getCardToken() {
        return cardToken;
    }

    // MMYY
    public String getEndDate() {
        return endDate;
    }
}
