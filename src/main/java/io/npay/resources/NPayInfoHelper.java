package io.npay.resources;

import java.util.Locale;

/**
 * Holds the service endpoints and a language helper. ENDPOINT_APP_VALIDATION_INFO and
 * ENDPOINT_BUSSINES_RULES end with a slash, and their callers add "?sdk_key=" directly after it.
 * JSON_STATUS_404 follows the same meta and data layout that responses are parsed with, so code
 * reading meta.code sees 404.
 */
public class NPayInfoHelper {
	
	//	To get purchase request information.
	public static final String ENDPOINT_PURCHASE_REQUEST = "https://api.npay.io/inapp/v1/checkout";
	
	//	To get the user information associated to a MSISDN.
	public static final String ENDPOINT_USER_IDENTIFICATION = "https://api.npay.io/inapp/v1/customer/msisdn/";
	
	//	To get the current user authentication credentials.
	public static final String ENDPOINT_LOGIN = "https://api.npay.io/inapp/v1/customer/login/";
	
	//	To get the purchased and available items.
	public static final String ENDPOINT_CATALOG = "https://api.npay.io/inapp/v1/catalog";
	
	//	To get the available purchased items.
	public static final String ENDPOINT_TRANSACTIONS = "https://api.npay.io/inapp/v1/transaction/restore";
	
	//	To send the PIN.
	public static final String ENDPOINT_SEND_PIN = "https://api.npay.io/inapp/v1/pin/send";
	
	//	To validate the PIN.
	public static final String ENDPOINT_VALIDATE_PIN = "https://api.npay.io/inapp/v1/pin/validate";
	
	//	To get the parent subscription status.
	public static final String ENDPOINT_PARENT_SUBSCRIPTION_STATUS = "https://api.npay.io/subscriptions/v1/parent_subscription/status";
	
	//	To get the business model rules.
	public static final String ENDPOINT_BUSSINES_RULES = "https://api.npay.io/subscriptions/v1/business_model/";
	
	//	To get enriched MSISDN.
	public static final String ENDPOINT_HEADER_ENRICHMENT = "https://api.npay.io/inapp/v1/customer/headers/";
	
	//	To get TIGO valid information.
	public static final String ENDPOINT_TIGO_HEADER_ENRICHMENT = "https://api.npay.io/inapp/v1/customer/tigo_headers/";
	
	//	To get NPAY TIGO customer information.
	public static final String ENDPOINT_NPAY_TIGO_CUSTOMER = "https://api.npay.io/config/v1/tigo/customer/";
	
	//	To get NPAY TIGO token information.
	public static final String ENDPOINT_NPAY_TIGO_TOKEN = "https://api.npay.io/config/v1/tigo/token/";
	
	//	To get NPAY TIGO log information.
	public static final String ENDPOINT_NPAY_TIGO_LOG = "https://api.npay.io/config/v1/tigo/log/";
	
	//	To get NPAY TIGO netcode information.
	public static final String ENDPOINT_NPAY_TIGO_NETCODE = "prod.api.tigo.com/v1/tigo/mobile/msisdnAuth/net_code";
	
	//	To get NPAY TIGO callback information.
	public static final String ENDPOINT_NPAY_TIGO_CALLBACK = "naranyamarket.com/tigo/hen";
	
	//	To get the app validation information.
	public static final String ENDPOINT_APP_VALIDATION_INFO = "https://api.npay.io/inapp/v1/app/";
	
	//	To get NPAY countries information.
	public static final String ENDPOINT_COUNTRIES = "https://api.npay.io/config/v1/countries/";
			
	// Parameter used for reply for a 404 server error.
	public static final String JSON_STATUS_404 = "{\"meta\":{\"code\":404,\"status\":\"Not Found\",\"description\":\"The resource you are trying to reach is unavailable or does not exist.\"},\"data\":{\"message\":\"\"}}";

	// Default language
	public static final String DEFAULT_LANGUAGE = "en";	
	
	// Get the system locale language
	public static String getSystemLanguage(){
		
		// Locale language codes are lowercase, matching the literals below.
		String languageToLoad = Locale.getDefault().getLanguage();
	
		// Only en, es and pt are returned, the three message languages stored per subscription
		// status. Anything else, e.g. fr, yields the default en.
		if(languageToLoad.equals("en") || languageToLoad.equals("es") || languageToLoad.equals("pt")){
			return languageToLoad;
		} else {
			return NPayInfoHelper.DEFAULT_LANGUAGE;
		}
	}
	
}
