// Stand-in for the card-payment client's JudoPaymentCallback.
package com.talrono.android.api;

import com.talrono.android.api.data.Receipt;

public interface JudoPaymentCallback {
    void onPaymentSuccess(Receipt receipt);

    void onPaymentError(String message, Throwable throwable);
}
