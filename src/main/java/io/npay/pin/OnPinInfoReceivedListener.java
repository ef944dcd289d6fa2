package io.npay.pin;

public interface OnPinInfoReceivedListener {

	/**
	 * pinID is 0 when the PIN could not be sent.
	 */
	public void onSendPinResponseReceive(Integer pinID);

	public void onValidatePinResponseReceive(boolean validation);
}
