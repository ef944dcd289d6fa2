/*
 * Starts a country-list download for the device's SDK key. getCountriesList builds "sdk_key=<key>"
 * and runs NPayAsyncCountriesTask against a fixed URL. Results reach the listener given to the
 * constructor. The two NPayProcessHandler overrides do nothing.
 */
package io.npay.countries;

import android.content.Context;

import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

public class NPayCountriesList extends NPayProcessHandler{
   private Context context=null;
   private OnCountriesReceivedListener onCountriesReceivedListener=null;  
   NPayDeviceInfo deviceInfo;
	public NPayCountriesList(Context context,OnCountriesReceivedListener onCountriesReceivedListener)
   {
	   this.context=context;
	   deviceInfo=new NPayDeviceInfo(this.context);
	   this.onCountriesReceivedListener=onCountriesReceivedListener;
   
   }
    
   public void getCountriesList()
   {
	   try
	{
    String sdk_key = deviceInfo.getSdkKey(); 
		
	String countries_url = "https://api.payments.example/config/v1/countries/";
	String params = "sdk_key=" + sdk_key;
	NPayAsyncCountriesTask nPayAsyncCountriesTask = new NPayAsyncCountriesTask(onCountriesReceivedListener);
	// execute returns at once; the list arrives later on the UI thread. An exception thrown before
	// this point is only printed and the listener is never called.
	nPayAsyncCountriesTask.execute(countries_url,params);	
	}
	catch (Exception e) 
	{
		e.printStackTrace();
	}
	   
   }
   
   
	@Override
	public void paymentAction(boolean success) 
	{
		
	}
	
	@Override
	public void getSubscriptionStatus() {
		
	}
}
