/*
 * Callbacks the credential flow uses to resume its caller: a subscription status check or a
 * payment result.
 */
package io.npay.user_credentials;

public abstract class NPayProcessHandler {

	public abstract void getSubscriptionStatus();

	public abstract void paymentAction(boolean status);

}
