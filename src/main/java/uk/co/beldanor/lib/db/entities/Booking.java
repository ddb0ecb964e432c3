/*
 * A booking record that moves between Android components as a Parcelable and offers display
 * helpers and time checks. The private Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. updateCarReg changes the registration held in memory and persists it
 * through AmberDataHelper, keyed by _id. The static isCancelAllowed and inLiveInterval take a raw
 * millisecond time, so callers can check a booking without building an instance.
 */
package uk.co.beldanor.lib.db.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class Booking implements Parcelable {
	
	public static final String EXTRA_BOOKING = "booking_item";
	/**
	 * Minutes added to a time before it is compared. At 0, the cancellation cutoff and the start
	 * of the live window are the booking time itself.
	 */
	public static final int BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN = 0;
	/**
	 * Length in minutes of the live window that follows the booking time.
	 */
	public static final int AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN = 15;
	
	public long _id;
	public String address;
	public String postCode;
	public String bookCustomerReference;
	public String reference;
	public long bookingTime;
	public String vehicleRegistration;
	public boolean isCanceled;
	public int numberOfPassengers;
	public double pickupLatitude;
	public double pickupLongitude;
	public double destinationLatitude;
	public double destinationLongitude;
	public String destinationAddress;
	public String destinationPostcode;
	public String fareEstimate;
	public int paymentType;
	public long cardId;
	
	public Booking(){
		// Required empty constructor
    }

	/**
	 * Reads must follow writeToParcel field for field. Adding, removing or reordering a field on
	 * only one side shifts every later value. isCanceled travels as an int, where 1 means true.
	 */
	private Booking(Parcel in) {
		_id = in.readLong();
		address = in.readString();
		postCode = in.readString();
		bookCustomerReference = in.readString();
		reference = in.readString();
		bookingTime = in.readLong();
		vehicleRegistration = in.readString();
		isCanceled = in.readInt() == 1;
		numberOfPassengers = in.readInt();
		pickupLatitude = in.readDouble();
		pickupLongitude = in.readDouble();
		destinationLatitude = in.readDouble();
		destinationLongitude = in.readDouble();
		destinationAddress = in.readString();
		destinationPostcode = in.readString();
		fareEstimate = in.readString();
		paymentType = in.readInt();
		cardId = in.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(address);
		dest.writeString(postCode);
		dest.writeString(bookCustomerReference);
		dest.writeString(reference);
		dest.writeLong(bookingTime);
		dest.writeString(vehicleRegistration);
		dest.writeInt(isCanceled?1:0);
		dest.writeInt(numberOfPassengers);
		dest.writeDouble(pickupLatitude);
		dest.writeDouble(pickupLongitude);
		dest.writeDouble(destinationLatitude);
		dest.writeDouble(destinationLongitude);
		dest.writeString(destinationAddress);
		dest.writeString(destinationPostcode);
		dest.writeString(fareEstimate);
		dest.writeInt(paymentType);
		dest.writeLong(cardId);
	}
	
	@Override
	public String toString() {
		return "[_id = " + _id + "; address = " + address + "; postCode =" + postCode + "; reference" + reference + 
				"; bookingTime = " + bookingTime + "; isisCanceled = " + isCanceled +"; numberOfPassengers = " + numberOfPassengers + 
				"; pickupLatitude = " + pickupLatitude + "; pickupLongitude = " + pickupLongitude + "; destinationLatitude = " + 
				destinationLatitude + "; destinationLongitude = " + destinationLongitude + "; paymentType = " + paymentType + 
				"; cardId = " + cardId + "]";
	}

	public String getFullAddress(){
		return address + ", " + postCode;
	}
	
	@SuppressLint("DefaultLocale")
	public String getCarRegPlateLabel(){
		// When a registration is present it is upper-cased in the default locale; otherwise the
		// lb_panding string resource is shown.
		return isCarRegExist() ? vehicleRegistration.toUpperCase() :
			AmberApp.getInstance().getString(R.string.lb_panding);
	}

	public void updateCarReg(String carReg){
		vehicleRegistration = carReg;
		// The in-memory field and the stored record, found by _id, both receive the same value.
		AmberDataHelper.updateBookingVehicleReg(_id, carReg);
	}
	
	public boolean isCarRegExist(){
		// Null, empty and the literal "-1" all count as no registration.
		return !TextUtils.isEmpty(vehicleRegistration) && !"-1".equals(vehicleRegistration);
	}
	
	public String getPassengers(){
		// Any count below 5, including 0 and negatives, shows as "1-4". For example, 3 gives "1-4"
		// and 6 gives "6".
		return numberOfPassengers < 5 ? "1-4" : String.valueOf(numberOfPassengers);
	}
	
	public static final Creator<Booking> CREATOR = new Creator<Booking>() {

		public Booking createFromParcel(Parcel in) {
			return new Booking(in);
		}

		public Booking[] newArray(int size) {
			return new Booking[size];
		}
	};
	
	public boolean isCancelAllowed(){
		// Unlike the static overload, this checks only the canceled flag and ignores the booking
		// time.
		return !isCanceled;
	}
	
	public static boolean isCancelAllowed(long bookingTime, boolean isCanceled){
		Calendar cBookingTime = Calendar.getInstance();
		cBookingTime.setTimeInMillis(bookingTime);
		Calendar cTimeNow = Calendar.getInstance();
		cTimeNow.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);
		// With the 0-minute offset, this is true only when the booking is not canceled and now is
		// strictly before the booking time. For example, a 10:00 booking can be canceled at 09:59
		// but not at 10:00.
		return !isCanceled && cTimeNow.before(cBookingTime);
	}

	public static boolean inLiveInterval(long bookingTime){
		Calendar cBookingTime = Calendar.getInstance();
		cBookingTime.setTimeInMillis(bookingTime);

		Calendar cBookingTimeStart = Calendar.getInstance();
		cBookingTimeStart.setTimeInMillis(bookingTime);
		cBookingTimeStart.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);

		Calendar cBookingTimeEnd = Calendar.getInstance();
		cBookingTimeEnd.setTimeInMillis(bookingTime);
		cBookingTimeEnd.add(Calendar.MINUTE, AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);
		
		Calendar cCurrentTime = Calendar.getInstance();
		// Both bounds are exclusive. For a 10:00 booking the result is true from just after 10:00
		// until just before 10:15, and false exactly at either edge.
		return (cCurrentTime.before(cBookingTimeEnd) && cCurrentTime.after( cBookingTimeStart));
	}
}
