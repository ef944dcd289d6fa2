package io.npay.resources;

public class NPayConstants {
	
	// Cursor Type
	public static final int CATALOG_ITEMS = 1;
	public static final int PURCHASED_ITEMS = 2;
	
	
	// Tags for Log messages
	public static final String HTTP_HELPER_TAG = "HTTP_CLIENT";

	// Dialog buttons
	// The button is not used
	public static int EMPTY_BUTTON = 0;
	
	// The button text will say Accept
	public static int ACCEPTANCE_BUTTON = 1;
	
	// The button text will say Cancel
	public static int CANCEL_BUTTON = 2;
	
	// The button will have a generic text.
	public static int GENERIC_BUTTON = 3;	

	// The button will say Exit
	public static int EXIT_BUTTON = 4;	
	
	
	// Connection types
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;

	// User authentication types
	public static int MSISDN = 1;
	public static int LOG_IN = 2;	
	public static int HEADERS = 3;	
	public static int TIGO_HEADERS = 4;	
	
	// Business model types
	public static int ON_DEMAND_MODEL = 1;
	public static int SUBSCRIPTION_MODEL = 2;

	// Used when the subscription status is null.
	public static String NULL_KEY = "nulo";
		
	//Subscription statuses
	public static String CREATED_KEY = "created";
	/**
	 * These status strings, together with nulo and created, become prefixes of stored rule keys
	 * such as "action_active" or "active_msj_en". Renaming one makes rules saved under the old
	 * name unreachable.
	 */
	public static String PENDING_KEY = "pending";
	public static String ACTIVE_KEY = "active";
	public static String PENDING_RENEWAL_KEY = "pending_renewal";
	public static String SUCCESFUL_RENEWAL_KEY = "successful_renewal";
	public static String CANCELING_KEY = "canceling";
	public static String CANCELED_KEY = "canceled";
	
	// Special statuses
	public static String OFFLINE_ALLOW_KEY = "offline_allow";
	public static String OFFLINE_DENY_KEY = "offline_deny";
	public static String CANCELED_ALLOW_KEY = "canceled_allow";
	
	
	public static String _NA_INTERVAL = "";
	public static String _DAY_INTERVAL = "day";
	public static String _WEEK_INTERVAL = "week";
	public static String _MONTH_INTERVAL = "month";
	public static String _YEAR_INTERVAL = "year";	
		
	
	//Used dates.
	public static int _DAY = 1;
	public static int _WEEK_DAYS = 7;
	/**
	 * Month and year are fixed day counts, not calendar lengths.
	 */
	public static int _MONTH_DAYS = 30;
	public static int _YEAR_DAYS = 365;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. It is kept long so that day counts multiplied by it are
	 * computed in long arithmetic.
	 */
	public static long _DAY_MS = 86400000L;	
	
	public static final String START_PAYMENT_INFO_TAG = "START_PAYMENT_INFO";
	public static final String START_PAYMENT_ERROR_TAG = "START_PAYMENT_ERROR";
	
	public static final String REGISTER = "1";
	public static final String TEMPORAL = "0";
}
