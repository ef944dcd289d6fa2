package io.npay.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import io.npay.db_conn.NPayQueryHandler;

/**
 * Reads and stores the SDK key and the device identifiers. Each value lives in its own private
 * SharedPreferences file named like its key, except the default carrier and country codes.
 */
public class NPayDeviceInfo {

	Context context;
	private NPayQueryHandler qh;
	
	
	
	
	public NPayDeviceInfo(Context context){
		this.context = context;		
		qh = new NPayQueryHandler(context);
	}
	
	/**
	 * Never returns null: with nothing stored, the result is an empty string.
	 */
	public static String getDefaultCarrierCode(Context context){
		
		// Shared preferences file name
				String preferencesName = "defaultCarrierCode";
				
				// Key for the carrier code
				String key = "carrier_code";
				
				// Default value
				String defaultValue = null;
				
				// Shared preferences
		        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		        
		    	// Carrier code retrieved from the shared preferences
		        String carrierCode = settings.getString(key, defaultValue);
				
				
				if(carrierCode == null){
					carrierCode = "";					
				}
				
		return carrierCode;
	}
	
	public static String getDefaultCountryCode(Context context){
		
		// Shared preferences file name
				String preferencesName = "defaultCountryCode";
				
				// Key for the country code
				String key = "country_code";
				
				// Default value
				String defaultValue = null;
				
				// Shared preferences
		        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		        
		    	// Country code retrieved from the shared preferences
		        String countryCode = settings.getString(key, defaultValue);
				
				
				if(countryCode == null){
					countryCode = "";					
				}
				
		return countryCode;
	}	
	
	/**
	 * Refreshes all stored identifiers on every call, overwriting earlier values. The manifest
	 * must declare sdk_key meta-data. Only NameNotFoundException is caught, and when it occurs
	 * nothing is stored.
	 */
	public void getDeviceInfo(){		
		
		// Reads the SDK key from the Manifest and stores it together with
		// the device identifiers.
		String imei = "";
		String imsi = "";
		String msisdn = "";
		String sdkKey = "";
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);			
			
			Bundle bundle = ai.metaData;
			Object value = bundle.get("sdk_key");
						
			sdkKey= value.toString();
			
			// Without the telephony feature, IMEI, IMSI and MSISDN stay empty strings.
			if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ) {
				
				// Get the device IMEI, IMSI and phone number
				TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tMgr.getDeviceId();
				imsi = tMgr.getSubscriberId();			
				msisdn = tMgr.getLine1Number();
				
			}
			
			// Fall back to the stored MSISDN when the device does not report one
			if(msisdn == null || msisdn.isEmpty()){			
				// LIMIT 1 means recs is 0 or 1. With no row, the MSISDN keeps its null or empty
				// value.
				Cursor cs = qh.select("SELECT msisdn FROM user_credentials LIMIT 1");			
				int recs = cs.getCount();
				
				if(recs == 1 ){			
					msisdn = cs.getString(0);	
					
					if(msisdn == null){
						 msisdn = "";
					}																
				}
				
				cs.close();				
			}
			
			// Passing null to putString removes the key, so a null identifier here makes the
			// getters fall back to live values later.
			setUserCredentials(sdkKey, imei, imsi);
			setMsisdn(msisdn);
			
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * The stored value comes first. The live IMEI is read only when none is stored, and it is not
	 * written back.
	 */
	public String getIMEI() {
		
		// Shared preferences file name
		String preferencesName = "imei";
		
		// Key for the IMEI
		String key = "imei";
		
		// Default value
		String defaultValue = null;
		
		// Shared preferences
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	    
		// Stored IMEI
	    String imei = settings.getString(key, defaultValue);
		
		
		if(imei == null){			
			imei = getIMEIAux();			
		}
		
		return imei;
	}
	
	private String getIMEIAux() {
		// Get the device IMEI
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getDeviceId();
	}

	public String getIMSI() {
				
		// Shared preferences file name
		String preferencesName = "imsi";
		
		// Key for the IMSI
		String key = "imsi";
		
		// Default value
		String defaultValue = null;
		
		// Shared preferences
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	    
		// Stored IMSI
	    String imsi = settings.getString(key, defaultValue);		
		
		if(imsi == null){
			imsi = getIMSIAux();			
		}
		
		return imsi;
	}	
	
	/**
	 * Unlike getIMEIAux, this maps a null IMSI to an empty string.
	 */
	private String getIMSIAux() {
		// Get the device IMSI
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tMgr.getSubscriberId();
		
		if(imsi == null){
			imsi = "";
		}
		
		return imsi;
	}	

	/**
	 * With nothing stored, returns what TelephonyManager.getLine1Number reports, or an empty string
	 * when it reports none, without storing it.
	 */
	public String getMSISDN() {
		
		// Shared preferences file name
		String preferencesName = "msisdn";
		
		// Key for the MSISDN
		String key = "msisdn";
		
		// Default value
		String defaultValue = null;
		
		// Shared preferences
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	    
		// Stored MSISDN
	    String msisdn = settings.getString(key, defaultValue);
			
		
		if(msisdn == null){
			TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				msisdn = tMgr.getLine1Number();
				
				if(msisdn == null){
					msisdn = "";
				}
		}
				
		return msisdn;
	}

	/**
	 * Falls back to the manifest sdk_key meta-data without storing it. Returns null if the package
	 * lookup fails.
	 */
	public String getSdkKey() {
		
		// Shared preferences file name
		String preferencesName = "sdk_key";
		
		// Key for the SDK key
		String key = "sdk_key";
		
		// Default value
		String defaultValue = null;
		
		// Shared preferences
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	    
		// Stored SDK key
	    String sdkKey = settings.getString(key , defaultValue);
					
		if(sdkKey == null){
			
				try {
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
										
					Bundle bundle = null;
					
					bundle = ai.metaData;
					Object value = bundle.get("sdk_key");				
					sdkKey = value.toString();
					
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();						
				}
		}
		
		return sdkKey;
	}
	
	
	/**
	 * commit() writes synchronously; its success result is not checked.
	 */
	public void setDefaultCarrierCode(String carrierCode){
		
        SharedPreferences.Editor editor = null;
        
		// Shared preferences file name
		String preferencesName = "defaultCarrierCode";
		
		// Preference key
		String key = "carrier_code";
		
		// Shared preferences
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);        
        
        editor = settings.edit();
        
        editor.putString(key, carrierCode);
        
        editor.commit();
	}
	
	
	public void setDefaultCountryCode(String countryCode){
		
        SharedPreferences.Editor editor = null;
        
		// Shared preferences file name
		String preferencesName = "defaultCountryCode";
		
		// Preference key
		String key = "country_code";
		
		// Shared preferences
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);        
        
        editor = settings.edit();
        
        editor.putString(key, countryCode);
        
        editor.commit();
	}
	
	public void setMsisdn(String msisdn){
		
        SharedPreferences.Editor editor = null;
        
        String preferencesName = "msisdn";
        
        // Preference key
		String key = "msisdn";

		// Shared preferences
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);        
        
        editor = settings.edit();
        
        editor.putString(key, msisdn);
        
        editor.commit();
	}
	
	/**
	 * Three separate files are each committed on their own, so the writes are not atomic. A failed
	 * commit partway leaves some values updated and others not.
	 */
	public void setUserCredentials(String sdkKey, String imei, String imsi){
				
        SharedPreferences.Editor editor = null;
        
        String preferencesName = "sdk_key";
        
        // Preference key
		String key = "sdk_key";
		
		// Shared preferences
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);        
        
        editor = settings.edit();
        
        editor.putString(key, sdkKey);
        
        editor.commit();
        
        
        preferencesName = "imei";
        
        // Preference key
		key = "imei";
		
		// Shared preferences
        settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);        
        
        editor = settings.edit();
        
        editor.putString(key, imei);
        
        editor.commit();
        
        
        preferencesName = "imsi";
        
        // Preference key
		key = "imsi";
		
		// Shared preferences
        settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);        
        
        editor = settings.edit();
        
        editor.putString(key, imsi);
        
        editor.commit();        
	}
}
