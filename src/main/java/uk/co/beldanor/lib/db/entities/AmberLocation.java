/*
 * A Parcelable type with no fields. writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so CREATOR rebuilds an empty instance from any parcel.
 */
package uk.co.beldanor.lib.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class AmberLocation implements Parcelable {
	
	public static final String KEY_LOCATION = "location_item";
	
	public AmberLocation(){
		// Required empty constructor
    }

	public AmberLocation(Parcel in) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		}
	
	/**
	 * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
	 */
	public static final Creator<AmberLocation> CREATOR = new Creator<AmberLocation>() {

		public AmberLocation createFromParcel(Parcel in) {
			return new AmberLocation(in);
		}

		public AmberLocation[] newArray(int size) {
			return new AmberLocation[size];
		}

	};
	
}
