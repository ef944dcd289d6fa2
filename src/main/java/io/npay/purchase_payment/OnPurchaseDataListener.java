/*
 * Callback that receives a purchase response as an NPayResponseData object.
 */
package io.npay.purchase_payment;

public interface OnPurchaseDataListener {

	public void onPurchaseDataReceive(NPayResponseData response_data);
}
