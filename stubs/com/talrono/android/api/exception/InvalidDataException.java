// Stand-in for the card-payment client's InvalidDataException: card details that cannot be used.
package com.talrono.android.api.exception;

public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
