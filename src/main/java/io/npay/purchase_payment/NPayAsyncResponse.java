/*
 * Callback through which an asynchronous task hands back its raw result string.
 */
package io.npay.purchase_payment;

public interface NPayAsyncResponse {

	public void processResult(String result);
}
