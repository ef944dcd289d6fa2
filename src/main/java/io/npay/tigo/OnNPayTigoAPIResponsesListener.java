package io.npay.tigo;

public interface OnNPayTigoAPIResponsesListener {

	/**
	 * msisdn and countryCode are empty strings when the token call failed.
	 */
	public void onNPayTigoAPITokenResponseReceived(String msisdn, String countryCode);

	public void onNPayTigoAPICustomerResponseReceived(boolean customerReceived, String customerResponse);
}
