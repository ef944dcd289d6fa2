/*
 * Entry point for PIN verification: sendPin asks the server to send a PIN to a phone number, and
 * validatePin submits the PIN the user entered along with the pin id from the first step. Each
 * call builds its form fields from the device SDK key plus its arguments and starts a new
 * background task whose result reaches the listener given at construction. The two process hooks
 * from NPayProcessHandler do nothing here.
 */
package io.npay.pin;

import android.content.Context;

import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

/**
 * 
 * Pin handler main class
 * 
 *
 */
public class NPayPin extends NPayProcessHandler{

	NPayDeviceInfo deviceInfo;
	private Context context;

	private String msisdnToValidate;
	private String carrierIdentifier;
    private OnPinInfoReceivedListener onPinSentListener;

	public NPayPin( Context context, OnPinInfoReceivedListener pinListener){
		this.context = context;
		this.deviceInfo = new NPayDeviceInfo(this.context);
		this.onPinSentListener = pinListener;
	}

	/**
	 * Ask WS to send a pin code to phone
	 * 
	 */
	public void sendPin(String msisdnToValidate, String carrierIdentifier){
		this.msisdnToValidate = msisdnToValidate;
		this.carrierIdentifier = carrierIdentifier;
		
		try {
			
	    	// The key is read inside the try, so if reading it fails the error is only printed, no
	    	// task starts and the listener gets no callback.
	    	final String sdkKey = this.deviceInfo.getSdkKey();
			
	    	new NPayAsyncSendPinTask(onPinSentListener, context).execute(
	    			"https://api.billing.example/inapp/v1/pin/send",
	    			"sdk_key=" + sdkKey,
	    			"msisdn=" + this.msisdnToValidate,
	    			"identifier_carrier=" + this.carrierIdentifier);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Validate pin received
	 * 
	 * @param pinId
	 * @param pinByUser
	 * @param msisdnToValidate
	 * @param carrierIdentifier
	 */
	public void validatePin(Integer pinId, String pinByUser ,String msisdnToValidate, String carrierIdentifier){
		this.msisdnToValidate = msisdnToValidate;
		this.carrierIdentifier = carrierIdentifier;
		
		try {
			
	    	final String sdkKey = this.deviceInfo.getSdkKey();
			
	    	new NPayAsyncValidatePinTask(onPinSentListener, context).execute(
	    			"https://api.billing.example/inapp/v1/pin/validate",
	    			"sdk_key=" + sdkKey,
	    			"msisdn=" + this.msisdnToValidate,
	    			"identifier_carrier=" + this.carrierIdentifier,
	    			"pin_id=" + pinId,
	    			"pin=" + pinByUser);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void getSubscriptionStatus() {
		
	}

	@Override
	public void paymentAction(boolean b) {
		
	}
	
}
