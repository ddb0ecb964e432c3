// Stand-in for the card-payment client's Consumer: the app's reference for its user.
package com.talrono.android.api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Consumer extends BaseData implements Parcelable {
    final String yourConsumerReference;

    public Consumer(String yourConsumerReference) {
        this.yourConsumerReference = yourConsumerReference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(yourConsumerReference);
    }

    public static final Creator<Consumer> CREATOR = new Creator<Consumer>() {
        @Override
        public Consumer createFromParcel(Parcel in) {
            return new Consumer(in.readString());
        }

        @Override
        public Consumer[] newArray(int size) {
            return new Consumer[size];
        }
    };
}
