/*
 * Holds the networking vocabulary: relative endpoint paths, a choice of base URLs, request
 * parameter names and JSON response keys, plus one check of a reply's success flag. The path
 * constants carry no host, so they need a base such as a BASE_URL value. Params and JsonResponse
 * supply the names used when building request maps and reading replies. The BASE_URL values and
 * VALUE_NOTIFICATION_DEV_ID are computed from AmberApp.getInstance() when their type is first
 * initialized, so that instance must exist before either is touched.
 */
package uk.co.beldanor.lib.networking;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

public class APIURL {
	
	/**
	 * Each path is relative, with no host or leading slash. DUMMY_LOCATIONS ends in a slash, so a
	 * path can be appended to it directly.
	 */
	public static final String SMS = "private/sendsms/send";
	public static final String REGISTRATION = "private/mobileapp/register";
	public static final String CONFIRM = "private/mobileapp/registercode";
	public static final String CONFIRMV1 = "private/mobileapp/registercodev1";
	public static final String SEARCH = "private/mobileapp/findv1";
	public static final String BOOKING = "private/mobileapp/book";
	public static final String BOOKINGV1 = "private/mobileapp/bookv1";
	public static final String CANCEL_BOOKING = "private/mobileapp/cancelbooking";
	public static final String RETRIEVE_BOOKING = "private/mobileapp/retrievebooking";
	public static final String RETRIEVE_BOOKINGV1 = "private/mobileapp/retrievebookingv1";
	public static final String FEEDBACK = "private/mobileapp/feedback";
	public static final String RETRIEVE_BOOKING_REFERENCE = "private/mobileapp/retrievebookingreference";
	public static final String PICKUP_COORDINATES = "private/mobileapp/pickupcoordinates";
	public static final String ZONE_INFO = "private/mobileapp/zoneinfo";
	public static final String ZONE_INFOV1 = "private/mobileapp/zoneinfov1";
	public static final String REGISTER_CARD = "private/mobileapp/registercardv1";
	public static final String DELETE_CARD = "private/mobileapp/deletecardv1";
	public static final String CARD_INFO = "private/mobileapp/cardtypeinfov1";
	public static final String UPDATE_NOTIFICATION_ID = "private/mobileapp/updatenotificationdeviceid";
	public static final String FARE = "private/mobileapp/quotev1";
	public static final String LOCATE_VEHICLE = "private/mobileapp/locatevehicle";
	public static final String LOCATE_ALL_VEHICLES = "private/mobileapp/locateallvehicles";

    public enum BASE_URL{
		/**
		 * Each constant's URL is built once, when the enum class initializes, from string
		 * resources read through AmberApp.getInstance(), and it then stays fixed for the life of
		 * the process.
		 */
		DUMMY_LOCATIONS (String.format("http://%s/texitxt/", AmberApp.getInstance().getString(R.string.live_server_host_name))),
		/**
		 * https_string and http_string are format resources that receive the host name as their
		 * only argument, in the same way as the literal http format used for DUMMY_LOCATIONS.
		 */
		USUAL (String.format(AmberApp.getInstance().getString(R.string.https_string),
                AmberApp.getInstance().getString(R.string.live_server_host_name))),
		TESTING (String.format(AmberApp.getInstance().getString(R.string.http_string),
                AmberApp.getInstance().getString(R.string.live_server_host_name))),
		;
	    private final String mUrl;
	    public String getUrl(){
			return mUrl;
	    }
	    private BASE_URL(String url){
			mUrl = url;
	    }
	    @Override
	    public String toString(){
			return mUrl;
	    }
	}

	/**
	 * Interface fields are implicitly public static final. The KEY_ entries name request
	 * parameters, and the VALUE_ entries are fixed values sent with them.
	 */
	public interface Params {
		String KEY_TAXI_COMPANY_ID = "taxiCompanyId";
		String KEY_UUID = "uuid";
		String KEY_RATING = "rating";
		String KEY_FEED_BACK = "feedback";
		String KEY_NOTIFICATION_DEV_ID = "notificationDeviceId";
		String KEY_OS = "os";
		String VALUE_OS = "0";
		/**
		 * Read once, when Params is first initialized; a registration id obtained later is not
		 * seen through this constant.
		 */
		String VALUE_NOTIFICATION_DEV_ID = GCMRegistrar.getRegistrationId(AmberApp.getInstance());
		String KEY_OS_VERSION = "osVersion";
		String KEY_APP_VERSION = "appVersion";
		// Registration
		String KEY_NAME = "name";
		String KEY_TELEPHONE = "telephone";
		// Search
		String KEY_FIND_PICK_UP = "findPickup";
		String KEY_PICKUP_LATITUDE = "pickupLatitude";
		String KEY_PICKUP_LONGITUDE = "pickupLongitude";
		String KEY_LATITUDE = "latitude";
		String KEY_LONGITUDE = "longitude";
		// Booking
		String KEY_PICKUP_DESCRIPTION = "pickupDescription";
		String KEY_NUM_PASSENGERS = "numberOfPassengers";
		String KEY_BOOK_TIME = "bookTime";
		String KEY_NOTE = "note";
		String KEY_DESTINATION_DESCRIPTION = "destDescription";
		String KEY_DESTINATION_LONGITUDE = "destLongitude";
		String KEY_DESTINATION_LATITUDE = "destLatitude";
		// Payment Details
		String KEY_CARD_TOKEN = "cardToken";
		String KEY_CONSUMER_TOKEN = "consumerToken";
		String KEY_END_DATE = "endDate";
		String KEY_PROVIDER = "provider";
		String KEY_CARD_LAST_FOUR = "cardLastFour";
		String KEY_CARD_TYPE = "cardType";
		String KEY_CARD_NICKNAME = "nickname";
		String KEY_CARD_ID = "cardId";
		String KEY_EMAIL = "email";
		// SMS
		String KEY_P = "p";
		String KEY_U = "u";
		String KEY_MESSAGE = "m";
		String KEY_SMS_TELEPHONE = "t";
	}

	/**
	 * Key names read from JSON replies, grouped by call. Common.KEY_SUCCESS is the flag that
	 * isResponseSuccessful checks.
	 */
	public interface JsonResponse {

        interface Common {
            String KEY_SUCCESS = "success";
        }

        interface ConfirmPasscode {
            String KEY_PICKUPS = "registerAddresses";
            String KEY_SUCCESS = "success";
        }

        interface Card {
            String KEY_CARD_ID = "cardId";
            String KEY_EMAIL = "email";
            String KEY_END_DATE = "endDate";
            String KEY_LAST_FOUR = "cardLastfour";
            String KEY_NAME = "cardName";
            String KEY_SERVICE_CHARGE = "serviceChargeType";
            String KEY_SERVICE_CHARGE_TYPE = "serviceCharge";
            String KEY_TOKEN = "cardToken";
            String KEY_TYPE = "cardType";
        }

        interface Booking {
            String KEY_BOOKING_REF = "bookReference";
            String KEY_BOOKING_TIME = "bookTime";
            String KEY_BOOK_CUSTOMER_REF = "bookCustomerReference";
            String KEY_BOOK_PICKUP_ID = "bookPickupId";
            String KEY_BOOK_POST_CODE_TAXI_COMPANY_ID = "bookPostCodeTaxiCompanyId";
            String KEY_COUNT = "count";
            String KEY_DESCRIPTION = "description";
            String KEY_HOUSE = "house";
            String KEY_HOUSE_REQUIRED = "houseRequired";
            String KEY_ID = "_id";
            String KEY_LAST_USED = "lastUsed";
            String KEY_LATITUDE = "latitude";
            String KEY_LONGITUDE = "longitude";
            String KEY_NUM_OF_PASSENGERS = "numberOfPassengers";
            String KEY_REFERENCE = "reference";
            String KEY_TELE_ATLAS_ID = "teleAtlasId";
            String kEY_VEHICLE_REG = "vehicleRegistration";
        }

        interface History {
            String KEY_ID = "_id";
            String KEY_REFERENCE = "reference";
        }

        interface Cancelation{
            String KEY_REFERENCE = "reference";
        }

        interface Search{
            String KEY_FIND_PICKUPS = "findAddresses";
        }
    }
	
	/**
	 * A null response yields false. optInt gives 0 when the key is absent or cannot be read as a
	 * number, so only a success value of 1 counts. For example, {"success":1} is true, while
	 * {"success":0} and {} are false.
	 */
	public static boolean isResponseSuccessful(JSONObject response){
		boolean isSuccessful = false;
		if(response != null){
			int success = response.optInt(JsonResponse.Common.KEY_SUCCESS);
			isSuccessful = (success == 1);
		}
		return isSuccessful;
	}
}
