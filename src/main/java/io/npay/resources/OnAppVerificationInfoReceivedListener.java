/*
 * Callback that receives the app verification result as an integer process key.
 */
package io.npay.resources;

public interface OnAppVerificationInfoReceivedListener {

	public void onAppVerificationInfoReceived(int process_key);
}
