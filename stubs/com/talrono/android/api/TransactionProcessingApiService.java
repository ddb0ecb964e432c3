// Stand-in for the card-payment client's TransactionProcessingApiService: registers a card on the device, no network.
package com.talrono.android.api;

import android.content.Context;

import com.talrono.android.api.data.Card;
import com.talrono.android.api.data.CardAddress;
import com.talrono.android.api.data.Consumer;
import com.talrono.android.api.data.Receipt;
import com.talrono.android.api.exception.InvalidDataException;

public final class TransactionProcessingApiService {
    public static void registerCard(Context context, Card card, CardAddress address, Consumer consumer,
                                    JudoPaymentCallback callback) {
        Receipt receipt;
        try {
            receipt = card.register(consumer);
        } catch (InvalidDataException e) {
            callback.onPaymentError(e.getMessage(), e);
            return;
        }
        callback.onPaymentSuccess(receipt);
    }
}
