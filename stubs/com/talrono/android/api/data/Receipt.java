// Stand-in for the card-payment client's Receipt of a registered card.
package com.talrono.android.api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Receipt extends BaseData implements Parcelable {
    private final CardToken cardToken;
    private final String consumerToken;

    Receipt(CardToken cardToken, String consumerToken) {
        this.cardToken = cardToken;
        this.consumerToken = consumerToken;
    }

    public CardToken getCardToken() {
        return cardToken;
    }

    public String getConsumerToken() {
        return consumerToken;
    }

    @Override
    public String toString() {
        return "Receipt{card " + cardToken.getCardType() + " ****" + cardToken.getCardLastFour() + ", token "
                + cardToken.getCardToken() + ", consumer " + consumerToken + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cardToken.getCardType());
        dest.writeString(cardToken.getCardLastFour());
        dest.writeString(cardToken.getCardToken());
        dest.writeString(cardToken.getEndDate());
        dest.writeString(consumerToken);
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(new CardToken(in.readInt(), in.readString(), in.readString(), in.readString()),
                    in.readString());
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}
