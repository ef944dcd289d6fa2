/*
 * Callback that receives the subscription status; NPayTest reads true as access allowed.
 */
package io.npay.subscriptions;

public interface OnSubscriptionStatusReceivedListener {

	public void onSubscriptionStatusReceive(boolean status);
}
