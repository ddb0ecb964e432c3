/*
 * A notification held in memory. The message text is required and fixed at construction, while the
 * car, plate, amount and card id are optional. The database id stays -1 until setDbId records it.
 * The string constants are shared key names, and READ and UNREAD are shared flag values for
 * callers.
 */
package uk.co.beldanor.lib.db.entities;

public class NotificationMessage {

    public static final String MESSAGE = "message";
    public static final String CAR = "car";
    public static final String NUMBER_PLATE = "number_plate_label";
	public static final String RECEIVED_TIME = "received_time";
	public static final String IS_READ = "is_read";
    public static final String AMOUNT = "amount";
    public static final String CARD_ID = "cardId";

    public static final int READ = 1;
    public static final int UNREAD = 0;

    private final String mMessage;

    private long mDbId = -1;

    private String mCar;
    private String mNumberPlate;
    private String amount;
    private String cardId;

    public NotificationMessage(String message, String car, String numberPlate, String amount, String cardId) {
        // Only message is checked. A null message throws IllegalArgumentException before any field
        // is set, while the other arguments may be null.
        if (message == null) {
            throw new IllegalArgumentException("Message should be not null.");
        }
        mMessage = message;
        this.mCar = car;
        this.mNumberPlate = numberPlate;
        this.amount = amount;
        this.cardId = cardId;
    }

    public String getCardId() {
        return cardId;
    }

    public String getAmount() {
        return amount;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        mDbId = dbId;
    }

    public String getCar() {
        return mCar;
    }

    public String getNumberPlate() {
        return mNumberPlate;
    }

    @Override
    public String toString() {
        // Only the car, plate and database id appear here; message, amount and cardId are left
        // out.
        return "NotificationMessage{" +
                "mCar='" + mCar + '\'' +
                ", mNumberPlate='" + mNumberPlate + '\'' +
                ", mDbId=" + mDbId +
                '}';
    }
}
