/*
 * Callback told, as a boolean, whether the subscription rules were received.
 */
package io.npay.resources;

public interface OnSubscriptionRulesReceivedListener {

	public void onRulesReceived(boolean rulesReceived);
}
