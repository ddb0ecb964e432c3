/*
 * Holds one place, such as a pickup or a destination, with its ids, comma-separated description,
 * coordinates and booking details. It passes the place between Android components through
 * Parcelable, and the parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. getTitle and getSubTitle build display strings from the description through
 * createTitle and createSubTitle, caching them in private fields that are not parcelled. The
 * prepare methods build request parameter maps through the addParametr overloads, which leave out
 * empty strings and negative ids.
 */
package uk.co.beldanor.lib.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Object for represent location item
 */
public class LocationDetails implements Parcelable {
    public static final String KEY_LOCATION = "location_item";

    public long _id;
    public long bookPickupId;
    public long bookPostCodeTaxiCompanyId;
    public long teleAtlasId;
    // comma separated description
    public String description;

    public int count;
    public String lastUsed;
    public String note;
    public int numberOfPassengers;
    public double latitude;
    public double longitude;
    public boolean houseRequired;

    /**
     * These cached display strings are not written to the parcel, so an unparcelled copy rebuilds
     * them on its first getter call.
     */
    private String mDesriptionTitle;
    private String mDesriptionSubTitle;

    // Location description parametr.
    public String house;
    public String googleId;

    public String cardId;

    /**
     * Android needs this public static CREATOR field to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<LocationDetails> CREATOR = new Parcelable.Creator<LocationDetails>() {
        @Override
        public LocationDetails createFromParcel(Parcel source) {
            return new LocationDetails(source);
        }

        @Override
        public LocationDetails[] newArray(int size) {
            return new LocationDetails[size];
        }
    };

    public LocationDetails() {
    }

    /**
     * The read order must match writeToParcel field for field; houseRequired travels as 1 or 0
     * because it is written as an int.
     */
    private LocationDetails(Parcel source) {
        _id = source.readLong();
        bookPickupId = source.readLong();
        bookPostCodeTaxiCompanyId = source.readLong();
        teleAtlasId = source.readLong();
        house = source.readString();
        description = source.readString();
        count = source.readInt();
        lastUsed = source.readString();
        note = source.readString();
        numberOfPassengers = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        houseRequired = source.readInt() == 1;
        cardId = source.readString();
        googleId = source.readString();
    }

    /**
     * Build location name from description and house number
     */
    public static String createTitle(String pDescription, String pHouse) {
        // Splitting an empty description gives a single empty element, so the first branch yields
        // just the house prefix.
        String[] strings = pDescription.split(",");
        String result;
        // Example: "High Street, Leeds, West Yorkshire, LS1" with house "12" and the google_search
        // flag off gives "12, high street, leeds" before capitalize; with the flag on only the
        // first part, "high street", is kept.
        if (strings.length < 3) {
            result = strings[0].trim();
        } else if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.google_search))) {
            result = strings[0].trim();
        } else {
            result = strings[0].trim() + ", " + strings[1].trim();
        }
        return UiUtils.capitalize(getHouseDescript(pHouse) + result.toLowerCase());
    }

    /**
     * Build descript house
     */
    private static String getHouseDescript(String pHouse) {
        return TextUtils.isEmpty(pHouse) ? "" : pHouse.toLowerCase() + ", ";
    }

    /**
     * Build location sub title from the remaining parts of the description
     */
    public static String createSubTitle(String pDescription) {
        // Produces the parts that createTitle leaves out, so the two together cover the
        // description.
        String[] strings = pDescription.split(",");
        int length = strings.length;
        int aux =  2;

        // Example, four parts with the flag off: aux is 2, giving "west yorkshire, LS1", where
        // only the last part is upper-cased. With the flag on, the last part is dropped and aux is
        // 1, giving "leeds, WEST YORKSHIRE". Two parts with the flag off give the second part
        // alone.
        if (strings.length < 3) {
            aux = 1;
        }
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.google_search))) {
            if (strings.length == 1) {
                aux = 0;
            } else {
                length = length - 1;
                aux = 1;
            }
        }
        StringBuilder sb = new StringBuilder();

        for (int i = aux; i<length; i++) {
            if (i == length-1) {
                sb.append(strings[i].toUpperCase().trim());
                break;
            }
            sb.append(strings[i].toLowerCase().trim()).append(", ");
        }
        return UiUtils.capitalize(sb.toString().trim());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the parcel constructor; adding a field means adding
        // it at the same position in both.
        dest.writeLong(_id);
        dest.writeLong(bookPickupId);
        dest.writeLong(bookPostCodeTaxiCompanyId);
        dest.writeLong(teleAtlasId);
        dest.writeString(house);
        dest.writeString(description);
        dest.writeInt(count);
        dest.writeString(lastUsed);
        dest.writeString(note);
        dest.writeInt(numberOfPassengers);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(houseRequired ? 1 : 0);
        dest.writeString(cardId);
        dest.writeString(googleId);
    }

    public String getTitle() {
        return getTitle(false);
    }

    public String getTitle(boolean isRefresh) {
        // Callers must pass true after changing description or house, otherwise the stale cached
        // title is returned.
        if (TextUtils.isEmpty(mDesriptionTitle) || isRefresh) {
            mDesriptionTitle = createTitle(description, house);
        }
        return mDesriptionTitle;
    }

    public String getSubTitle() {
        return getSubTitle(false);
    }

    public String getSubTitle(boolean isRefresh) {
        if (TextUtils.isEmpty(mDesriptionSubTitle) || isRefresh) {
            mDesriptionSubTitle = createSubTitle(description);
        }
        return mDesriptionSubTitle;
    }

    /**
     * Prepare POST params
     *
     * @return POST params
     */
    public HashMap<String, String> preparePostParams(Card card, LocationDetails mLocationDetailsDest) {
        // Settings values and booking fields are added only when set: empty strings and negative
        // ids are left out, while coordinates are always sent.
        HashMap<String, String> params = new HashMap<>();
        addParametr(params, "telephone", AmberApp.getSettings().getPhoneNumber());
        addParametr(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParametr(params, "uuid", AmberApp.getSettings().obtainUuid());
        addParametr(params, "bookTime", lastUsed);
        addParametr(params, "bookPickupId", bookPickupId);
        addParametr(params, "bookPostCodeTaxiCompanyId", bookPostCodeTaxiCompanyId);
        addParametr(params, "teleAtlasId", teleAtlasId);
        addParametr(params, "house", house);
        addParametr(params, "note", note);
        addParametr(params, "numberOfPassengers", numberOfPassengers);
        // The getters build the title and subtitle when a parcelled or stored place has none yet.
        addParametr(params, "pickupDescription", getTitle() + " " + getSubTitle());
        addParametr(params, "pickupLatitude", latitude);
        addParametr(params, "pickupLongitude", longitude);
        // Destination keys are sent only when a destination is given, and email only when a card
        // is.
        if (mLocationDetailsDest != null) {
            addParametr(params, "destDescription", mLocationDetailsDest.getTitle() + " " + mLocationDetailsDest.getSubTitle());
            addParametr(params, "destLatitude", mLocationDetailsDest.latitude);
            addParametr(params, "destLongitude", mLocationDetailsDest.longitude);
        }
        addParametr(params, "cardId", cardId);
        if (card != null) {
            addParametr(params, "email", card.email);
        }

        return params;
    }

    /**
     * Zone lookup by stored ids; prepareZoneInfoParamsLocation does the same lookup by
     * coordinates.
     */
    public HashMap<String, String> prepareZoneInfoParams() {
        return prepareCommonParams(bookPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
    }

    public HashMap<String, String> prepareZoneInfoParamsLocation() {
        return prepareCommonParams(latitude, longitude);
    }

    public static HashMap<String, String> prepareCommonParams(double latitude, double longitude) {
        HashMap<String, String> params = new HashMap<>();
        addParametr(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParametr(params, "latitude", latitude);
        addParametr(params, "longitude", longitude);
        return params;
    }

    public static HashMap<String, String> prepareCommonParams(long bookPickUpId, long teleAtlasId, long bookPostCodeTaxiCompanyId) {
        HashMap<String, String> params = new HashMap<>();
        addParametr(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParametr(params, "bookPickupId", bookPickUpId);
        addParametr(params, "bookPostCodeTaxiCompanyId", bookPostCodeTaxiCompanyId);
        addParametr(params, "teleAtlasId", teleAtlasId);
        return params;
    }

    /**
     * Add String params to HashMap object
     */
    private static void addParametr(HashMap<String, String> params, String pKey, String pValue) {
        // TextUtils.isEmpty is true for both null and "", so neither kind of value adds a key.
        if (!TextUtils.isEmpty(pValue)) {
            params.put(pKey, pValue);
        }
    }

    /**
     * Add long params to HashMap object
     */
    private static void addParametr(HashMap<String, String> params, String pKey, long pValue) {
        // A negative id can mark an unset value: -1 leaves the key out, while 0 is still sent as
        // "0".
        if (pValue >= 0) {
            addParametr(params, pKey, String.valueOf(pValue));
        }
    }

    /**
     * Add double params to HashMap object
     */
    private static void addParametr(HashMap<String, String> params, String pKey, double pValue) {
        // String.valueOf never gives an empty string for a double, so coordinates are always
        // added, with 0.0 sent as "0.0".
        addParametr(params, pKey, String.valueOf(pValue));
    }
}
