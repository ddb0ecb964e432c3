// Stand-in for the card-payment client's Card: number, expiry (MM/YY or MMYY), CV2 and address.
package com.talrono.android.api.data;

import com.talrono.android.api.exception.InvalidDataException;

import java.util.Calendar;
import java.util.UUID;

public class Card extends BaseData {
    private final String number;
    private final String endDate;
    private final String cv2;
    private final CardAddress address;

    private Card(String number, String endDate, String cv2, CardAddress address) {
        this.number = number;
        this.endDate = endDate;
        this.cv2 = cv2;
        this.address = address;
    }

    public static Card initCardFromDetails(String cardNumber, String expiryDate, String cv2, CardAddress address)
            throws InvalidDataException {
        String number = cardNumber == null ? "" : cardNumber.replaceAll("[ -]", "");
        String endDate = expiryDate == null ? "" : expiryDate.replace("/", "");
        if (!number.matches("\\d{12,19}")) {
            throw new InvalidDataException("Please check the card number.");
        }
        if (!endDate.matches("(0[1-9]|1[0-2])\\d\\d")) {
            throw new InvalidDataException("Please enter the expiry date as MM/YY.");
        }
        if (cv2 == null || !cv2.matches("\\d{3,4}")) {
            throw new InvalidDataException("Please check the security code (CV2).");
        }
        return new Card(number, endDate, cv2, address);
    }

    // What the service checks before it keeps a card: scheme and length, Luhn, expiry and CV2.
    public Receipt register(Consumer consumer) throws InvalidDataException {
        int type = number.matches("4\\d{12}(\\d{3}){0,2}") ? 1
                : number.matches("(5[1-5]\\d\\d|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720)\\d{12}") ? 2 : 0;
        if (type == 0) {
            throw new InvalidDataException("Please check the card number: only Visa and Mastercard are accepted.");
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        if (sum % 10 != 0) {
            throw new InvalidDataException("Please check the card number.");
        }
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(endDate.substring(0, 2));
        int year = 2000 + Integer.parseInt(endDate.substring(2));
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw new InvalidDataException("This card has expired.");
        }
        if (cv2.length() != 3) {
            throw new InvalidDataException("Please check the security code (CV2): it is the 3 digits on the back.");
        }
        String token = UUID.nameUUIDFromBytes((consumer.yourConsumerReference + "/" + number + "/" + endDate).getBytes())
                .toString();
        String consumerToken = UUID.nameUUIDFromBytes(("consumer/" + consumer.yourConsumerReference).getBytes()).toString();
        return new Receipt(new CardToken(type, number.substring(number.length() - 4), token, endDate), consumerToken);
    }
}
