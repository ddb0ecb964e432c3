/*
 * A payment card that is passed around as a Parcelable and turned into request parameter maps. The
 * private Parcel constructor reads fields in the same order writeToParcel writes them. Each
 * prepare method builds a fresh map that starts with the company id and uuid from AmberApp
 * settings, then adds the card fields that request needs. delete removes the local record by _id,
 * while prepareDeleteParams identifies the card by its cardId string.
 */
package uk.co.beldanor.lib.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.networking.APIURL.Params;

public class Card implements Parcelable {

	public long _id;
	public String cardLastfour;
	public String endDate;
	public String cardToken;
	public int cardType;
	public String cardName;
	public String cardId;
	// Payment Details
	public String email;
	public String serviceCharge;
	public String serviceChargeType;

	public Card() {
		// Required empty constructor
	}

	/**
	 * Reads must mirror writeToParcel field for field; any mismatch shifts every later value.
	 */
	private Card(Parcel in) {
		_id = in.readLong();
		cardLastfour = in.readString();
		endDate = in.readString();
		cardToken = in.readString();
		cardType = in.readInt();
		cardName = in.readString();
		cardId = in.readString();
		// Payment Details
		email = in.readString();
		serviceCharge = in.readString();
		serviceChargeType = in.readString();
	}

	public void delete() {
		AmberDataHelper.deleteCardFromDataBase(_id);
	}

	public int getType() {
		// Any cardType other than 2 or 12, including 10, 11, 13 and unknown values, keeps the
		// ic_visa_list_cards drawable set here. Only 2 and 12 switch to ic_master_list_cards.
		int type = R.drawable.ic_visa_list_cards;
		if (cardType == 0 || cardType == 1) {
			type = R.drawable.ic_visa_list_cards;
		} else if (cardType == 2) {
			type = R.drawable.ic_master_list_cards;
		} else if (cardType == 11 || cardType == 10) {
		} else if (cardType == 12) {
			type = R.drawable.ic_master_list_cards;
		} else if (cardType == 13) {
		}
		return type;
	}

	public int getTypeCompletion() {
		// Same mapping as getType, applied to the pick_card_2 drawables.
		int type = R.drawable.ic_visa_pick_card_2;
		if (cardType == 0 || cardType == 1) {
			type = R.drawable.ic_visa_pick_card_2;
		} else if (cardType == 2) {
			type = R.drawable.ic_master_pick_card_2;
		} else if (cardType == 11 || cardType == 10) {
		} else if (cardType == 12) {
			type = R.drawable.ic_master_pick_card_2;
		} else if (cardType == 13) {
		}
		return type;
	}

	public String getYear() {
		// endDate must be non-null and hold at least four characters, month first and then year.
		// For example, "0727" gives month "07" and year "27". A shorter value throws
		// StringIndexOutOfBoundsException.
		return endDate.substring(2, 4);
	}

	public String getMonth() {
		return endDate.substring(0, 2);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(cardLastfour);
		dest.writeString(endDate);
		dest.writeString(cardToken);
		dest.writeInt(cardType);
		dest.writeString(cardName);
		dest.writeString(cardId);
		// Payment Details
		dest.writeString(email);
		dest.writeString(serviceCharge);
		dest.writeString(serviceChargeType);
	}

	public static final Creator<Card> CREATOR = new Creator<Card>() {

		public Card createFromParcel(Parcel in) {
			return new Card(in);
		}

		public Card[] newArray(int size) {
			return new Card[size];
		}
	};

	/**
	 * The provider value is fixed to "TalroNo"; card type is sent as its decimal string.
	 */
	public HashMap<String, String> preparePostParams(String consumerToken) {
        // Each call returns a new map, so callers can add or change entries without affecting
        // other requests. A null field is stored as a null value, which HashMap allows.
        HashMap<String, String> params = new HashMap<>();
		params.put(Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
		params.put(Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
		params.put(Params.KEY_CARD_TOKEN, cardToken);
		params.put(Params.KEY_CONSUMER_TOKEN, consumerToken);
		params.put(Params.KEY_END_DATE, endDate);
		params.put(Params.KEY_PROVIDER, "TalroNo");
		params.put(Params.KEY_CARD_LAST_FOUR, cardLastfour);
		params.put(Params.KEY_CARD_TYPE, String.valueOf(cardType));
		params.put(Params.KEY_CARD_NICKNAME, cardName);
		return params;
	}

	public HashMap<String, String> prepareDeleteParams() {
        HashMap<String, String> params = new HashMap<>();
		params.put(Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
		params.put(Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
		// The server-side cardId string identifies the card here, not the local _id.
		params.put(Params.KEY_CARD_ID, cardId);
		return params;
	}

	public HashMap<String, String> prepareDetailsParams() {
        HashMap<String, String> params = new HashMap<>();
		params.put(Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
		params.put(Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
		params.put(Params.KEY_CARD_TYPE, String.valueOf(cardType));
		return params;
	}

}
